/*
 * Replacement for the generated SOAP client of the Cisco IX calendar service, not the real thing:
 * written by hand with only the members this program calls.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@code SendCalendarDisplay} request: the meetings to show on the endpoint's calendar.
 */
public class SendCalendarDisplayDocument {
    private SendCalendarDisplay sendCalendarDisplay;

    public void setSendCalendarDisplay(SendCalendarDisplay sendCalendarDisplay) {
        this.sendCalendarDisplay = sendCalendarDisplay;
    }

    /**
     * @return the request as XML text
     */
    public String xmlText() {
        Document document = Xml.newDocument();
        write(document);
        return Xml.toText(document.getDocumentElement());
    }

    void write(Node parent) {
        Element element = Xml.element(parent, "SendCalendarDisplay");
        Xml.leaf(element, "StartTimeBuffer", String.valueOf(sendCalendarDisplay.startTimeBuffer));
        for (SendCalendarDisplay.CalendarEntry entry : sendCalendarDisplay.entries) {
            Element entryElement = Xml.element(element, "CalendarEntry");
            Xml.leaf(entryElement, "Id", entry.id);
            Xml.leaf(entryElement, "Title", entry.title);
            Xml.leaf(entryElement, "Organizer", entry.organizer);
            Xml.leaf(entryElement, "StartTime", entry.startTime);
            Xml.leaf(entryElement, "EndTime", entry.endTime);
            Xml.leaf(entryElement, "DialString", entry.dialString);
        }
    }

    /**
     * Creates documents.
     */
    public static final class Factory {
        private Factory() {
        }

        public static SendCalendarDisplayDocument newInstance() {
            return new SendCalendarDisplayDocument();
        }
    }

    /**
     * The calendar: its entries and how many seconds before its start a meeting is offered.
     */
    public static class SendCalendarDisplay {
        private final List<CalendarEntry> entries = new ArrayList<>();
        private int startTimeBuffer;

        /**
         * Creates the calendar contents.
         */
        public static final class Factory {
            private Factory() {
            }

            public static SendCalendarDisplay newInstance() {
                return new SendCalendarDisplay();
            }
        }

        public void setStartTimeBuffer(int startTimeBuffer) {
            this.startTimeBuffer = startTimeBuffer;
        }

        public CalendarEntry addNewCalendarEntry() {
            CalendarEntry entry = new CalendarEntry();
            entries.add(entry);
            return entry;
        }

        /**
         * One meeting; times are ISO 8601 in UTC.
         */
        public static class CalendarEntry {
            private String id;
            private String title;
            private String organizer;
            private String startTime;
            private String endTime;
            private String dialString;

            public void setId(String id) {
                this.id = id;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setOrganizer(String organizer) {
                this.organizer = organizer;
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }

            public void setDialString(String dialString) {
                this.dialString = dialString;
            }
        }
    }
}
