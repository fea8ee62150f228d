package vc.bjn.helios.jaxrs.util;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Turns an unsuccessful HTTP response into the JAX-RS exception that matches its status.
 */
public final class ExceptionConverter
{
	/**
	 * Not instantiable; only the static converter is offered.
	 */
	private ExceptionConverter()
	{
	}

	/**
	 * 401 gives {@link NotAuthorizedException}, 403 {@link ForbiddenException}, other 4xx
	 * {@link ClientErrorException}, 5xx {@link ServerErrorException}, anything else a plain
	 * {@link WebApplicationException}. The exception keeps the response.
	 */
	public static WebApplicationException forResponse(final Response response)
	{
		final int status = response.getStatus();
		// The family comes from getStatusInfo, while 401 and 403 are picked out by the raw code.
		switch (response.getStatusInfo().getFamily())
		{
			case CLIENT_ERROR:
				if (status == 401)
				{
					return new NotAuthorizedException(response);
				}
				if (status == 403)
				{
					return new ForbiddenException(response);
				}
				return new ClientErrorException(response);
			case SERVER_ERROR:
				return new ServerErrorException(response);
			// Informational, success, redirect and unknown codes end here, e.g. a 302 or even a
			// 200.
			default:
				return new WebApplicationException(response);
		}
	}
}
