package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

/**
 * Turns a Trio reply whose "Status" is not 2000 into a {@link ClientErrorException} carrying the
 * status' fake HTTP code (see {@link TrioStatus}); a Trio answers its own failures with HTTP 200.
 * Replies without a "Status" are read unchanged.
 */
public class TrioErrorInterceptor implements ReaderInterceptor {
  private final ObjectMapper objectMapper;

  public TrioErrorInterceptor(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
    // The stream can be read only once, so the whole body is buffered. It is put back before the
    // reader runs.
    byte[] body = context.getInputStream().readAllBytes();
    // An empty body skips parsing. A non-JSON body throws IOException out of the read. A
    // non-numeric Status reads as 0, which gives UNKNOWN and 499.
    JsonNode status = body.length == 0 ? null : objectMapper.readTree(body).get("Status");
    if (status != null) {
      TrioStatus trioStatus = TrioStatus.fromTrioErrorCode(status.asInt());
      if (trioStatus != TrioStatus.SUCCESS) {
        // For example, Status 4001 gives BUSY and throws with HTTP 461. ClientErrorException
        // accepts only 4xx codes, which every fake code is.
        throw new ClientErrorException("Trio status " + status.asText(), trioStatus.getFakeHttpStatusCode());
      }
    }
    context.setInputStream(new ByteArrayInputStream(body));
    return context.proceed();
  }
}
