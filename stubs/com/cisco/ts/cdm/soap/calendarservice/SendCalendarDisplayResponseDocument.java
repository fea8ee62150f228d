/*
 * Replacement for the generated SOAP client of the Cisco IX calendar service, not the real thing:
 * written by hand with only the members this program calls.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import org.w3c.dom.Element;

/**
 * The {@code SendCalendarDisplayResponse}: a response code, 1 for success, and its text.
 */
public class SendCalendarDisplayResponseDocument {
    private final Element element;
    private final SendCalendarDisplayResponse response;

    SendCalendarDisplayResponseDocument(Element element) {
        this.element = element;
        this.response = new SendCalendarDisplayResponse(new SendCalendarDisplayResponse.Parameters(
            Integer.parseInt(Xml.childText(Xml.child(element, "Parameters"), "ResponseCode").trim()),
            Xml.childText(Xml.child(element, "Parameters"), "ResponseString")));
    }

    public SendCalendarDisplayResponse getSendCalendarDisplayResponse() {
        return response;
    }

    /**
     * @return the response as XML text
     */
    public String xmlText() {
        return Xml.toText(element);
    }

    /**
     * The response element.
     */
    public static class SendCalendarDisplayResponse {
        private final Parameters parameters;

        SendCalendarDisplayResponse(Parameters parameters) {
            this.parameters = parameters;
        }

        public Parameters getParameters() {
            return parameters;
        }

        /**
         * The outcome of the request.
         */
        public static class Parameters {
            private final int responseCode;
            private final String responseString;

            Parameters(int responseCode, String responseString) {
                this.responseCode = responseCode;
                this.responseString = responseString;
            }

            public int getResponseCode() {
                return responseCode;
            }

            public String getResponseString() {
                return responseString;
            }
        }
    }
}
