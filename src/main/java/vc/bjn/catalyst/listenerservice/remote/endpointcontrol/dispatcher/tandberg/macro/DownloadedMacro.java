/*
 * Holds a macro script downloaded from the cloud, with its version and the caching details that
 * come with it. It is a plain mutable holder, and nothing here works out one value from another:
 * each field stays null (0 for maxAge) until its setter is called, and nothing checks that
 * expiration agrees with lastModified and maxAge.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import org.joda.time.DateTime;

/**
 * A macro script downloaded from the cloud, with what is needed to cache it.
 */
public class DownloadedMacro {
    private String script;
    private DateTime lastModified;
    private int maxAge;
    private DateTime expiration;
    private String version;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public DateTime getExpiration() {
        return expiration;
    }

    public void setExpiration(DateTime expiration) {
        this.expiration = expiration;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
