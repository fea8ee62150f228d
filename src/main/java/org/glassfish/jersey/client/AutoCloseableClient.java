package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A JAX-RS {@link Client} usable in try-with-resources. This project's own type, not Jersey's.
 */
public interface AutoCloseableClient extends Client, AutoCloseable {

    /**
     * Redeclared without throws Exception, so a try-with-resources block needs no catch just for
     * closing.
     */
    @Override
    void close();
}
