package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

/**
 * A macro as installed on an endpoint. Its name is "title - version", so the version of an
 * installed copy is read back from its name, and its script starts with its configuration.
 */
public class ConfigurableMacro {
    private static final String NAME_SEPARATOR = " - ";

    private String title;
    private String version;
    private String configuration;
    private String script;
    private boolean active;

    public ConfigurableMacro() {
    }

    public ConfigurableMacro(Macro macro) {
        // Version, configuration and script stay null until set.
        this.title = macro.getTitle();
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        // With no version the name still ends with the separator, e.g. "Title - ".
        return title + NAME_SEPARATOR + (version == null ? "" : version);
    }

    /**
     * Sets the title and version from a name of the form "title - version".
     */
    public void setName(String name) {
        // lastIndexOf keeps a title that contains the separator whole: "A - B - 2" gives title "A
        // - B" and version "2". "Title - " gives version "", and a name with no separator gives
        // version null.
        int separator = name.lastIndexOf(NAME_SEPARATOR);
        this.title = separator < 0 ? name : name.substring(0, separator);
        this.version = separator < 0 ? null : name.substring(separator + NAME_SEPARATOR.length());
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @param configuration the JSON configuration the script reads as {@code CONFIGURATION}
     */
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the script, preceded by its configuration when there is one
     */
    public String getScript() {
        // For a configuration {"a":1} the script starts with the line "const CONFIGURATION =
        // {"a":1};".
        return configuration == null ? script : "const CONFIGURATION = " + configuration + ";\n" + script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
