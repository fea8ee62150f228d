/*
 * Mutable bean for one meeting occurrence, filled through setters or by Jackson from JSON, which
 * ignores unknown properties. The start and end times are Joda DateTime values, so reading them
 * from JSON needs a mapper with the Joda module, like the shared mapper built in HttpClientConfig.
 * Nothing here checks that the end comes after the start or that any field is set.
 */
package vc.bjn.catalyst.data.entity;

import org.joda.time.DateTime;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.helios.common.enums.Cluster;

/**
 * One scheduled occurrence of a meeting booked on an endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meeting
{
	private String meetingId;
	/** May be null. */
	private String passcode;
	/** Hexadecimal id of this occurrence. */
	private String instanceId;
	private String title;
	private String organizer;
	private DateTime startTime;
	private DateTime endTime;
	/**
	 * Stays null when the JSON omits it, so callers can see a third state beside PUBLIC and
	 * PRIVATE.
	 */
	private MeetingVisibility meetingVisibility;
	private Cluster cluster;

	public String getMeetingId()
	{
		return meetingId;
	}

	public void setMeetingId(final String meetingId)
	{
		this.meetingId = meetingId;
	}

	public String getPasscode()
	{
		return passcode;
	}

	public void setPasscode(final String passcode)
	{
		this.passcode = passcode;
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public void setInstanceId(final String instanceId)
	{
		this.instanceId = instanceId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public String getOrganizer()
	{
		return organizer;
	}

	public void setOrganizer(final String organizer)
	{
		this.organizer = organizer;
	}

	public DateTime getStartTime()
	{
		return startTime;
	}

	public void setStartTime(final DateTime startTime)
	{
		// Joda DateTime is immutable, so the stored reference cannot change under this object even
		// though the caller's value is kept as given.
		this.startTime = startTime;
	}

	public DateTime getEndTime()
	{
		return endTime;
	}

	public void setEndTime(final DateTime endTime)
	{
		this.endTime = endTime;
	}

	public MeetingVisibility getMeetingVisibility()
	{
		return meetingVisibility;
	}

	public void setMeetingVisibility(final MeetingVisibility meetingVisibility)
	{
		this.meetingVisibility = meetingVisibility;
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public void setCluster(final Cluster cluster)
	{
		this.cluster = cluster;
	}
}
