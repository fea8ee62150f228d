/*
 * Sends XML command envelopes to an endpoint and reads its state over HTTP, parsing each response
 * into a DOM document. Commands are POSTed as text/xml to /putxml, and state is read with a GET of
 * /getxml that carries a location query parameter. The batch methods either send envelopes one at
 * a time over one client, or start them all asynchronously and then wait for each. Both return
 * responses in input order.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * Calls the Tandberg API over TXAS using HTTP
 */
@Component
@Profile("default")
public class TxasClient implements TandbergApiClient {
    @Autowired
    private EndpointTargetFactory endpointTargetFactory;

    @Override
    public Document sendCommand(Client client, Endpoint endpoint, Document commandEnvelope)
        throws ExternalSystemException {
        // HTTP and processing errors become ExternalSystemException. The client passed in by the
        // caller is not closed here.
        try {
            return endpointTargetFactory.forEndpoint(client, endpoint).path("/putxml").request()
                .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), Document.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw AbstractHttpDispatcher.transformHttpException(e, endpoint);
        }
    }

    @Override
    public Document sendCommand(Endpoint endpoint, Document commandEnvelope) throws ExternalSystemException {
        // Opens a client for this single command and closes it once the response has been read.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            return sendCommand(client, endpoint, commandEnvelope);
        }
    }

    @Override
    public List<Document> sendCommandsSequential(Endpoint endpoint, List<Document> commandEnvelopes)
        throws ExternalSystemException {
        List<Document> responses = new ArrayList<>(commandEnvelopes.size());
        // An empty list returns an empty response list without creating a client.
        if (!commandEnvelopes.isEmpty()) {
            try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
                // Each command waits for the previous response. The first failure throws, and the
                // remaining commands are not sent.
                for (Document commandEnvelope : commandEnvelopes) {
                    responses.add(sendCommand(client, endpoint, commandEnvelope));
                }
            }
        }
        return responses;
    }

    @Override
    public List<Document> sendCommandsParallel(Endpoint endpoint, List<Document> commandEnvelopes)
        throws ExternalSystemException {
        List<Future<Document>> responseFutures = new ArrayList<>(commandEnvelopes.size());
        List<Document> responses = new ArrayList<>(commandEnvelopes.size());
        if (!commandEnvelopes.isEmpty()) {
            try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
                for (Document commandEnvelope : commandEnvelopes) {
                    // Every request is started before any response is awaited, so all envelopes
                    // may reach the endpoint even if an earlier one fails.
                    responseFutures.add(endpointTargetFactory.forEndpoint(client, endpoint).path("/putxml").request()
                        .async().post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), Document.class));
                }
                // Waits in input order so that responses line up with envelopes. The first failure
                // met in that order is converted and thrown.
                for (Future<Document> future : responseFutures) {
                    try {
                        responses.add(future.get());
                    } catch (InterruptedException | ExecutionException e) {
                        throw AbstractHttpDispatcher.transformHttpException(e, endpoint);
                    }
                }
            }
        }
        return responses;
    }

    @Override
    public Document fetchState(Client client, Endpoint endpoint, String location)
        throws WebApplicationException, ProcessingException {
        // For example, a location of /Status requests /getxml?location=/Status. Errors are not
        // converted here; callers such as fetchEndpointState catch WebApplicationException and
        // ProcessingException themselves.
        return endpointTargetFactory.forEndpoint(client, endpoint).path("/getxml")
            .queryParam("location", location).request().get(Document.class);
    }
}
