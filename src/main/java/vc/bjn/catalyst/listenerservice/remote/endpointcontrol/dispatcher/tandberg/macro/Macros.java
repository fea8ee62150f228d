package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

/**
 * The management macros installed on Cisco endpoints during a calendar push.
 */
public enum Macros implements Macro {
    /**
     * Talks to the cloud API with the endpoint's HttpClient.
     */
    GHOST_DANCE("Ghost Dance", "ghost-dance.js", true),
    /**
     * Works on the endpoint alone.
     */
    VIRGIN_MOON("Virgin Moon", "virgin-moon.js", false);

    private final String title;
    private final String filename;
    private final boolean httpClientRequired;

    /**
     * The title is what ConfigurableMacro puts before " - " in an installed macro's name.
     */
    Macros(String title, String filename, boolean httpClientRequired) {
        this.title = title;
        this.filename = filename;
        this.httpClientRequired = httpClientRequired;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public boolean isHttpClientRequired() {
        return httpClientRequired;
    }

    /**
     * Both macros are wanted on every endpoint.
     */
    @Override
    public IsMacroEnabledPredicate getIsMacroEnabledPredicate() {
        // The endpoint argument is ignored, so the answer is true even for null.
        return endpoint -> true;
    }
}
