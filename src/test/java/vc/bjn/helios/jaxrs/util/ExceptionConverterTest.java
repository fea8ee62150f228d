package vc.bjn.helios.jaxrs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * A failed status goes through the converter and the dispatchers' translation, as the HDX
 * dispatcher does, and ends as the matching error type.
 */
class ExceptionConverterTest
{
	private static Class<?> translated(final int status)
	{
		final Endpoint endpoint = new Endpoint();
		endpoint.setUsername("admin");
		return AbstractHttpDispatcher.transformHttpException(ExceptionConverter.forResponse(Response.status(status).build()), endpoint).getClass();
	}

	@Test
	void statusesBecomeTheMatchingListenerServiceExceptions()
	{
		assertEquals(ListenerServiceException.AuthenticationFailed.class, translated(401));
		assertEquals(ListenerServiceException.AuthenticationFailed.class, translated(403));
		assertEquals(ListenerServiceException.IncorrectlyProvisioned.class, translated(404));
		assertEquals(ListenerServiceException.Unavailable.class, translated(503));
		assertEquals(ListenerServiceException.ExternalSystemResponseException.class, translated(302));
	}
}
