package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A command could not be carried out. The nested types say what went wrong with the outside
 * system (usually the endpoint) that the command was sent to.
 */
public class ListenerServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so code outside this package creates one of the nested types rather than this
	 * class.
	 */
	protected ListenerServiceException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	/** An outside system failed. */
	public static class ExternalSystemException extends ListenerServiceException
	{
		private static final long serialVersionUID = 1L;

		public ExternalSystemException(final String message)
		{
			// Created without a cause.
			super(message, null);
		}

		protected ExternalSystemException(final String message, final Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * The endpoint answered, but not as hoped. Keeps the endpoint and the request and response
	 * as sent and received (either may be null).
	 */
	public static class ExternalSystemResponseException extends ExternalSystemException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Transient, so the endpoint is dropped on serialization and getEndpoint returns null
		 * after a round trip.
		 */
		private final transient Endpoint endpoint;
		/**
		 * The request and response are plain strings and, unlike the endpoint, survive
		 * serialization.
		 */
		private final String request;
		private final String response;

		public ExternalSystemResponseException(final String message, final Throwable cause, final Endpoint endpoint, final String request, final String response)
		{
			super(message, cause);
			this.endpoint = endpoint;
			this.request = request;
			this.response = response;
		}

		public Endpoint getEndpoint()
		{
			return endpoint;
		}

		public String getRequest()
		{
			return request;
		}

		public String getResponse()
		{
			return response;
		}
	}

	/** The endpoint refused the credentials (or they could not be decrypted). */
	public static class AuthenticationFailed extends ExternalSystemResponseException
	{
		private static final long serialVersionUID = 1L;

		public AuthenticationFailed(final Throwable cause, final Endpoint endpoint, final String username, final boolean hasPassword, final String request, final String response)
		{
			// A user "admin" with no password gives "Authentication failed for user admin without
			// a password"; the password itself never appears in the message.
			super("Authentication failed for user " + username + (hasPassword ? " with" : " without") + " a password", cause, endpoint, request, response);
		}

		public AuthenticationFailed(final Throwable cause, final Endpoint endpoint, final String request, final String response)
		{
			// The message names no user.
			super("Authentication failed", cause, endpoint, request, response);
		}
	}

	/** The endpoint rejected the request as set up (wrong address, protocol or settings). */
	public static class IncorrectlyProvisioned extends ExternalSystemResponseException
	{
		private static final long serialVersionUID = 1L;

		public IncorrectlyProvisioned(final String message, final Throwable cause, final Endpoint endpoint, final String request, final String response)
		{
			super(message, cause, endpoint, request, response);
		}
	}

	/** The endpoint cannot serve the request now. */
	public static class Unavailable extends ExternalSystemResponseException
	{
		private static final long serialVersionUID = 1L;

		public Unavailable(final String message, final Throwable cause, final Endpoint endpoint, final String request, final String response)
		{
			super(message, cause, endpoint, request, response);
		}
	}

	/** The endpoint did not answer in time. */
	public static class ExternalSystemTimedOut extends ExternalSystemException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Transient like the endpoint in ExternalSystemResponseException, so it is null after
		 * serialization.
		 */
		private final transient Endpoint endpoint;

		/**
		 * Carries the endpoint but no request or response.
		 */
		public ExternalSystemTimedOut(final String message, final Throwable cause, final Endpoint endpoint)
		{
			super(message, cause);
			this.endpoint = endpoint;
		}

		public Endpoint getEndpoint()
		{
			return endpoint;
		}
	}

	/** The endpoint could not be reached. */
	public static class ExternalSystemUnreachable extends ExternalSystemException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Transient, so the endpoint is null after serialization.
		 */
		private final transient Endpoint endpoint;

		/**
		 * Carries the endpoint but no request or response.
		 */
		public ExternalSystemUnreachable(final String message, final Throwable cause, final Endpoint endpoint)
		{
			super(message, cause);
			this.endpoint = endpoint;
		}

		public Endpoint getEndpoint()
		{
			return endpoint;
		}
	}
}
