/*
 * Mutable bean for an endpoint, filled through setters or by Jackson from JSON, which ignores
 * unknown properties. The fields are independent of each other and nothing here validates them.
 * Every field is a reference type and starts as null, so callers must handle an unset value for
 * any of them. toString gives a summary of identity and address and leaves the credentials out.
 */
package vc.bjn.catalyst.data.entity;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.enums.SipProxyMode;

/**
 * A room endpoint as the cloud describes it: where to reach it, how to control it and how it
 * joins meetings. The password is stored encrypted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Endpoint
{
	private String id;
	private String name;
	private String ipAddress;
	/** Null means the control protocol's default port. */
	private Integer port;
	private String username;
	/**
	 * The getter returns the value exactly as stored, and nothing in this class decrypts it.
	 */
	private String password;
	private String meshBaseUri;
	private ControlProtocol controlProtocol;
	/**
	 * Kept as the very map the setter was given, with no copy made, so changes the caller makes
	 * later show through getCustomData.
	 */
	private Map<String, String> customData;
	private AddressStyle addressStyle;
	private CalendarPushMode calendarPushMode;
	/** Null lets the endpoint choose. */
	private SignalingProtocol signalingProtocol;
	/**
	 * Holds a SipProxyMode rather than a boolean despite its name, and it stays null when the JSON
	 * omits it.
	 */
	private SipProxyMode registerToSipProxy;
	/** The id of a dial style; null means the default style. */
	private String dialStyle;

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(final String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns the boxed Integer, so a caller that unboxes it to int without first checking for
	 * null fails when the default port is meant.
	 */
	public Integer getPort()
	{
		return port;
	}

	public void setPort(final Integer port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(final String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(final String password)
	{
		this.password = password;
	}

	public String getMeshBaseUri()
	{
		return meshBaseUri;
	}

	public void setMeshBaseUri(final String meshBaseUri)
	{
		this.meshBaseUri = meshBaseUri;
	}

	public ControlProtocol getControlProtocol()
	{
		return controlProtocol;
	}

	public void setControlProtocol(final ControlProtocol controlProtocol)
	{
		this.controlProtocol = controlProtocol;
	}

	public Map<String, String> getCustomData()
	{
		return customData;
	}

	public void setCustomData(final Map<String, String> customData)
	{
		this.customData = customData;
	}

	public AddressStyle getAddressStyle()
	{
		return addressStyle;
	}

	public void setAddressStyle(final AddressStyle addressStyle)
	{
		this.addressStyle = addressStyle;
	}

	public CalendarPushMode getCalendarPushMode()
	{
		return calendarPushMode;
	}

	public void setCalendarPushMode(final CalendarPushMode calendarPushMode)
	{
		this.calendarPushMode = calendarPushMode;
	}

	public SignalingProtocol getSignalingProtocol()
	{
		return signalingProtocol;
	}

	public void setSignalingProtocol(final SignalingProtocol signalingProtocol)
	{
		this.signalingProtocol = signalingProtocol;
	}

	public SipProxyMode getRegisterToSipProxy()
	{
		return registerToSipProxy;
	}

	public void setRegisterToSipProxy(final SipProxyMode registerToSipProxy)
	{
		this.registerToSipProxy = registerToSipProxy;
	}

	public String getDialStyle()
	{
		return dialStyle;
	}

	public void setDialStyle(final String dialStyle)
	{
		this.dialStyle = dialStyle;
	}

	/** Id, name, address and protocol; never the credentials. */
	@Override
	public String toString()
	{
		// A null port drops the whole colon part, so the result reads "id (name, ip, protocol)"
		// and never "ip:null". A set port is added after a colon, as in "ip:8080". The username
		// and password never appear.
		return id + " (" + name + ", " + ipAddress + (port == null ? "" : ":" + port) + ", " + controlProtocol + ")";
	}
}
