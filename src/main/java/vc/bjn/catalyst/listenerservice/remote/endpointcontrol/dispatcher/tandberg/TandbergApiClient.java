package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Sends commands to, and reads state from, the XML API of a Tandberg/Cisco endpoint.
 */
public interface TandbergApiClient {

    /**
     * Sends one command or configuration document with the given client.
     *
     * @return the endpoint's response document
     */
    Document sendCommand(Client client, Endpoint endpoint, Document commandEnvelope) throws ExternalSystemException;

    /**
     * Sends one command or configuration document with a client of its own.
     *
     * @return the endpoint's response document
     */
    Document sendCommand(Endpoint endpoint, Document commandEnvelope) throws ExternalSystemException;

    /**
     * Sends the documents one after another, stopping at the first failure.
     *
     * @return the responses in the order of the commands
     */
    List<Document> sendCommandsSequential(Endpoint endpoint, List<Document> commandEnvelopes)
        throws ExternalSystemException;

    /**
     * Sends the documents all at once and waits for every response.
     *
     * @return the responses in the order of the commands
     */
    List<Document> sendCommandsParallel(Endpoint endpoint, List<Document> commandEnvelopes)
        throws ExternalSystemException;

    /**
     * Reads the part of the endpoint's state found at the given location, e.g. {@code /Status}.
     *
     * @return the state document
     */
    Document fetchState(Client client, Endpoint endpoint, String location)
        throws WebApplicationException, ProcessingException;
}
