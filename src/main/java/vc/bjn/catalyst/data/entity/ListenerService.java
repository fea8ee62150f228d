/*
 * Plain bean holding an id and a name, filled by setters or by Jackson, which skips unknown JSON
 * properties. It defines no equals, so instances compare by identity.
 */
package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A listener service registered with the cloud.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListenerService
{
	private String id;
	private String name;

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
}
