package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A management macro that can be installed on Cisco endpoints.
 */
public interface Macro {

    /**
     * @return the title; installed copies are named "title - version"
     */
    String getTitle();

    /**
     * @return the script's file name under {@code /ciscomacros}
     */
    String getFilename();

    /**
     * @return true if the macro makes HTTP requests with the endpoint's HttpClient
     */
    boolean isHttpClientRequired();

    /**
     * @return decides for which endpoints the macro is wanted
     */
    IsMacroEnabledPredicate getIsMacroEnabledPredicate();

    /**
     * Decides whether a macro is wanted on an endpoint.
     */
    @FunctionalInterface
    interface IsMacroEnabledPredicate {
        /**
         * Has a single method, so a lambda fits, as in Macros.
         */
        boolean isMacroEnabledOnEndpoint(Endpoint endpoint);
    }
}
