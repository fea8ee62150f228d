/*
 * Wraps a JAX-RS Client so it can be used in try-with-resources. Each query method passes its call
 * straight to the wrapped client and returns that client's result. The property and register
 * methods also pass their call on, but they return this wrapper instead of the delegate's own
 * return value, so a chain of calls keeps the AutoCloseableClient type. Closing the wrapper closes
 * the wrapped client. The wrapper keeps no state of its own besides that client.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * {@link AutoCloseableClient} that hands every call to a wrapped {@link Client}; closing it
 * closes the wrapped client. This project's own type, not Jersey's.
 */
public class AutoClosableClientImpl implements AutoCloseableClient {

    /**
     * Fixed at construction and read by every method, so all configuration and every target come
     * from this one client.
     */
    private final Client delegate;

    public AutoClosableClientImpl(Client delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        // Closes the wrapped client itself rather than only this wrapper, so when a
        // try-with-resources block ends, the delegate it was built on is closed too.
        delegate.close();
    }

    @Override
    public WebTarget target(String uri) {
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(URI uri) {
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        return delegate.target(uriBuilder);
    }

    @Override
    public WebTarget target(Link link) {
        return delegate.target(link);
    }

    @Override
    public Invocation.Builder invocation(Link link) {
        return delegate.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return delegate.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public AutoCloseableClient property(String name, Object value) {
        delegate.property(name, value);
        // Returns this and drops the delegate's returned Client, so a chain such as property(a,
        // b).register(c) stays typed as AutoCloseableClient and can still be closed through the
        // wrapper.
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass) {
        delegate.register(componentClass);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, int priority) {
        delegate.register(componentClass, priority);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, Class<?>... contracts) {
        // The contracts array is passed on unchanged, so an empty or null varargs array reaches
        // the delegate exactly as the caller gave it.
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component) {
        delegate.register(component);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, int priority) {
        delegate.register(component, priority);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, Class<?>... contracts) {
        delegate.register(component, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, Map<Class<?>, Integer> contracts) {
        delegate.register(component, contracts);
        return this;
    }
}
