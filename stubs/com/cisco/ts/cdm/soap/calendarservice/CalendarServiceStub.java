/*
 * Replacement for the generated SOAP client of the Cisco IX calendar service, not the real thing:
 * written by hand with only the members this program calls.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.time.Duration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls the calendar service at one address with SOAP 1.1 over HTTP.
 */
public class CalendarServiceStub implements CalendarService {
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final URI endpointUri;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * @param endpointUri the address of the service
     */
    public CalendarServiceStub(URI endpointUri) {
        this.endpointUri = endpointUri;
    }

    @Override
    public SendCalendarDisplayResponseDocument sendCalendarDisplay(SendCalendarDisplayDocument request,
        AuthenticationDocument authentication) throws RemoteException {
        Document envelope = Xml.newDocument();
        Element root = envelope.createElementNS(Xml.SOAP_NAMESPACE, "soapenv:Envelope");
        envelope.appendChild(root);
        Element header = envelope.createElementNS(Xml.SOAP_NAMESPACE, "soapenv:Header");
        root.appendChild(header);
        authentication.write(header);
        Element body = envelope.createElementNS(Xml.SOAP_NAMESPACE, "soapenv:Body");
        root.appendChild(body);
        request.write(body);

        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(HttpRequest.newBuilder(endpointUri).timeout(TIMEOUT)
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"SendCalendarDisplay\"")
                .POST(HttpRequest.BodyPublishers.ofString(Xml.toText(root), StandardCharsets.UTF_8))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new RemoteException("Calendar service call to " + endpointUri + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("Calendar service call to " + endpointUri + " interrupted", e);
        }

        try {
            Element responseBody = Xml.child(Xml.parse(response.body()).getDocumentElement(), "Body");
            Element content = (Element) responseBody.getElementsByTagNameNS("*", "*").item(0);
            if (content != null && "Fault".equals(content.getLocalName())) {
                throw new RemoteException("SOAP fault: " + Xml.childText(content, "faultstring"));
            }
            return new SendCalendarDisplayResponseDocument(Xml.child(responseBody, "SendCalendarDisplayResponse"));
        } catch (IllegalArgumentException e) {
            throw new RemoteException("Unexpected calendar service answer, HTTP " + response.statusCode(), e);
        }
    }
}
