package vc.bjn.catalyst.data.entity;

import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the cloud says about an access token: its roles and the enterprise it was issued for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken
{
	/**
	 * Null when the token JSON has no roles field, so check before iterating.
	 */
	private Collection<String> roles;
	private String enterpriseName;

	public Collection<String> getRoles()
	{
		return roles;
	}

	public void setRoles(final Collection<String> roles)
	{
		this.roles = roles;
	}

	public String getEnterpriseName()
	{
		return enterpriseName;
	}

	public void setEnterpriseName(final String enterpriseName)
	{
		this.enterpriseName = enterpriseName;
	}
}
