/*
 * Replacement for the generated SOAP client of the Cisco IX calendar service, not the real thing:
 * written by hand with only the members this program calls.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.rmi.RemoteException;

/**
 * The calendar service of a Cisco IX endpoint.
 */
public interface CalendarService {

    /**
     * Shows the given meetings on the endpoint's calendar.
     *
     * @throws RemoteException if the call fails or the endpoint answers with a SOAP fault
     */
    SendCalendarDisplayResponseDocument sendCalendarDisplay(SendCalendarDisplayDocument request,
        AuthenticationDocument authentication) throws RemoteException;
}
