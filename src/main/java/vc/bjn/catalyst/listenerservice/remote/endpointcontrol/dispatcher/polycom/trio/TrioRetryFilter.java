package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Sends a request again when the Trio answered it as busy (status 4001), up to twice after a short
 * pause, and hands on the last answer. It keeps no state, so one instance serves every request.
 */
public class TrioRetryFilter implements ClientResponseFilter {
  /**
   * Used only to read the Status field.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Two retries means at most three sends, with up to 600 ms of pauses in between.
   */
  private static final int RETRIES = 2;
  private static final long PAUSE_MILLIS = 300;

  @Override
  public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
    // Each round checks the latest answer, so the loop stops at the first answer that is not busy.
    for (int retry = 0; retry < RETRIES && isBusy(response); retry++) {
      try {
        Thread.sleep(PAUSE_MILLIS);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before leaving, so callers still see the interrupt.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("interrupted while waiting to retry the Trio request");
      }
      // Sent through the bare client, so this filter does not run again for the repeat.
      MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>(request.getHeaders());
      // The entity is serialized again for the repeat, so the old length could be wrong.
      headers.remove(HttpHeaders.CONTENT_LENGTH);
      // The repeat carries the original body with its original media type.
      Entity<?> entity = request.hasEntity() ? Entity.entity(request.getEntity(), request.getMediaType()) : null;
      Response repeat = request.getClient().target(request.getUri()).request().headers(headers)
          .method(request.getMethod(), entity);
      // The repeat's status, headers and body overwrite this response, so readers after this
      // filter see only the last answer.
      response.setStatus(repeat.getStatus());
      response.getHeaders().clear();
      response.getHeaders().putAll(repeat.getStringHeaders());
      // The repeat's body is buffered; a reply with no body becomes an empty stream.
      response.setEntityStream(new ByteArrayInputStream(repeat.hasEntity() ? repeat.readEntity(byte[].class) : new byte[0]));
    }
  }

  private static boolean isBusy(ClientResponseContext response) throws IOException {
    // A reply without a body is never busy.
    if (!response.hasEntity()) {
      return false;
    }
    byte[] body = response.getEntityStream().readAllBytes();
    // The body is put back, so the check leaves it readable for the real reader.
    response.setEntityStream(new ByteArrayInputStream(body));
    try {
      return body.length > 0 && TrioStatus.BUSY == TrioStatus.fromTrioErrorCode(MAPPER.readTree(body).path("Status").asInt());
    } catch (IOException notJson) {
      return false;
    }
  }
}
