/*
 * Drives a Sony PCS unit through its web CGI page, where every command and query goes to one CGI
 * path and a cgipage parameter picks the function. Dialing and hang-up post form data. Call and
 * mute status are read by searching the returned HTML for particular image file names. Built-in
 * dial styles are swapped for a PCS-specific format before dialing and joining. Mute is set by
 * first reading the current state and then sending a control-button request only when a change is
 * needed.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.sony;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

@Component
@Profile("default")
public class SonyPcsXg80HttpDispatcher extends AbstractHttpDispatcher<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonyPcsXg80HttpDispatcher.class);
	private static final String PATH_CGI = "/cgi-bin/qcs_webcgi.cgi";
	private static final String PARAM_CGI_PAGE = "cgipage";
	/**
	 * Shared dial style used in place of any built-in style; its templates put '#' between host
	 * and meeting id and add ':' before the passcode.
	 */
	private static final DialStyle PCS_DIALSTYLE = new DialStyle();
	
	static {
		PCS_DIALSTYLE.setId("SONY_PCS");
		PCS_DIALSTYLE.setName("SONY_PCS");
		PCS_DIALSTYLE.setFormatWithPasscode("{host}#{meetingid}:{passcode}");
		PCS_DIALSTYLE.setFormatWithoutPasscode("{host}#{meetingid}");
	}
	
	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
		// Each command method opens its own client and closes it when the try block ends, while
		// the status methods use the client the caller passes in.
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			Form params = new Form();
			// Dial and hang-up post to the same cgi_dial page and differ only in the kind value
			// and the extra fields; dial also sends the bridge address and selects the IP line.
			params.param(PARAM_CGI_PAGE, "cgi_dial");
			params.param("kind", "0");
			params.param("dial", bridgeAddress);
			params.param("line", "IP");
			
			// The response body is read as a String but not used; only failures matter, and the
			// catch below maps them.
			endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_CGI)
				.request()
				.post(Entity.form(params), String.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}
	}
	
	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ExternalSystemException {
		// Membership is decided by contains, so it follows DialStyle equality against the built-in
		// list.
		boolean isBuiltInDialStyle = BuiltInDialStyles.asList().contains(dialStyle);
		
		// built-in dial styles are replaced with the PCS-specific dial format.
		super.dialAndJoin(endpoint, bridgeAddress, meeting, isBuiltInDialStyle ? PCS_DIALSTYLE : dialStyle);
	}

	@Override
	public void hangUp(Endpoint endpoint) throws ExternalSystemException {
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			Form params = new Form();
			params.param(PARAM_CGI_PAGE, "cgi_dial");
			params.param("kind", "4");
			
			endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_CGI)
				.request()
				.post(Entity.form(params), String.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw transformHttpException(e, endpoint);
		}		
	}

	@Override
	public boolean isCallActive(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
		try {
			String response = endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_CGI)
				.queryParam(PARAM_CGI_PAGE, "cgi_top1")
				.request()
				.get(String.class);
			
			// Status is taken from whether an image file name appears in the page HTML; if that
			// markup differs, the check returns false instead of failing.
			return response.contains("pow_comm_onon.png");
		} catch (WebApplicationException | ProcessingException e) {
			throw transformHttpException(e, endpoint);
		}
	}

	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
		try {
			String response = endpointTargetFactory.forEndpoint(client, endpoint)
				.path(PATH_CGI)
				.queryParam(PARAM_CGI_PAGE, "cgi_jpeg")
				.request()
				.get(String.class);
			
			// The mute check searches the cgi_jpeg page for an image name in the same way as the
			// call check.
			return response.contains("mntr_mic_n_off.png");
		} catch (WebApplicationException | ProcessingException e) {
			throw transformHttpException(e, endpoint);
		}
	}
	
	

	@Override
	public CallState getSystemDetails(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
		return null;
	}

	@Override
	public String getCallActiveInfo(Endpoint endpoint, Client client, Void state) throws ExternalSystemException {
		return null;
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
		try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
			// Null is passed as the state because the state type is Void, and the query reuses
			// this method's client.
			boolean shouldToggle = shouldMute != isMicrophoneMuted(endpoint, client, null);
			
			// The button request carries no target state, so it is sent only when the read state
			// differs from the one asked for; a mute call on a muted unit just logs.
			if (shouldToggle) {
				endpointTargetFactory.forEndpoint(client, endpoint)
					.path(PATH_CGI)
					.queryParam(PARAM_CGI_PAGE, "cgi_ctrl2")
					.queryParam("kind", 0)
					.queryParam("button", 3)
					.request()
					.get(String.class);
			} else {
				LOGGER.info("Tried to {} endpoint {}, but its microphone was already in the desired mute state, so not toggling its microphone.", shouldMute ? "mute" : "unmute", endpoint.getId());
			}
			
		} catch (WebApplicationException | ProcessingException e) {
			// A failure in the state read above also ends up here, so no button request is sent
			// after a failed read.
			throw transformHttpException(e, endpoint);
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.SONY_HTTP_PCSXG80;
	}
}
