package vc.bjn.catalyst.common;

/**
 * The version of this build, read from the {@code Implementation-Version} entry of the jar's
 * manifest. Outside a jar (e.g. from an IDE or the test classes) it is "unknown".
 */
public final class BuildVersion
{
	private static final String UNKNOWN = "unknown";

	/**
	 * Created when the class loads, so the manifest is read only once.
	 */
	private static final BuildVersion INSTANCE = new BuildVersion();

	private final String version;

	private BuildVersion()
	{
		final Package pkg = BuildVersion.class.getPackage();
		// getPackage may return null; in that case the version is "unknown".
		final String manifestVersion = pkg == null ? null : pkg.getImplementationVersion();
		// A blank value becomes "unknown"; other values are trimmed, so " 1.2 " reads as "1.2".
		version = manifestVersion == null || manifestVersion.trim().isEmpty() ? UNKNOWN : manifestVersion.trim();
	}

	public static BuildVersion get()
	{
		return INSTANCE;
	}

	public String getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		return version;
	}
}
