package vc.bjn.helios.common.enums;

/**
 * The cloud deployment a meeting lives on.
 */
public enum Cluster
{
	/**
	 * name() yields these exact texts, so renaming a constant changes them.
	 */
	PROD,
	STAGING
}
