package vc.bjn.catalyst.data.message.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What an endpoint reports when polled: whether it is in a call, muted, and what it is
 * connected to. The same type carries the endpoint's system details (model, software version
 * and release date); those stay null on polls that did not refresh them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallState
{
	/**
	 * Primitives default to false, so a missing field reads as no call and not muted.
	 */
	private boolean callActive;
	private boolean microphoneMuted;
	/** The dialled number or booking the active call belongs to. */
	private String callActiveInfo;
	private String systemModelName;
	/**
	 * Compare versions with VersionComparator, because plain String order puts "10.0" before
	 * "9.1".
	 */
	private String softwareVersion;
	/**
	 * Kept as the text the endpoint sends, without parsing.
	 */
	private String softwareReleaseDate;

	public boolean isCallActive()
	{
		return callActive;
	}

	public void setCallActive(final boolean callActive)
	{
		this.callActive = callActive;
	}

	public boolean isMicrophoneMuted()
	{
		return microphoneMuted;
	}

	public void setMicrophoneMuted(final boolean microphoneMuted)
	{
		this.microphoneMuted = microphoneMuted;
	}

	public String getCallActiveInfo()
	{
		return callActiveInfo;
	}

	public void setCallActiveInfo(final String callActiveInfo)
	{
		this.callActiveInfo = callActiveInfo;
	}

	public String getSystemModelName()
	{
		return systemModelName;
	}

	public void setSystemModelName(final String systemModelName)
	{
		this.systemModelName = systemModelName;
	}

	public String getSoftwareVersion()
	{
		return softwareVersion;
	}

	public void setSoftwareVersion(final String softwareVersion)
	{
		this.softwareVersion = softwareVersion;
	}

	public String getSoftwareReleaseDate()
	{
		return softwareReleaseDate;
	}

	public void setSoftwareReleaseDate(final String softwareReleaseDate)
	{
		this.softwareReleaseDate = softwareReleaseDate;
	}
}
