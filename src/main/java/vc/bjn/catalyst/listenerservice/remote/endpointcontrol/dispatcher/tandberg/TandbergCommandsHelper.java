package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CE;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.F;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.RoomOS;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.TC_TE;

/**
 * A helper base class responsible for selecting the appropriate CUIL
 * implementation to use.
 */
public abstract class TandbergCommandsHelper implements TandbergCommands {

    /**
     * The logger is keyed to the interface rather than this class, so its messages show up under
     * the TandbergCommands category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergCommands.class);

    /**
     * Order matters: getCUILImplementation returns the first entry whose isSupportedVersion
     * accepts the status. If several entries could match, the one listed earlier wins. This list
     * also sets the order of the documents returned by buildAllVersionsOfCommand.
     */
    private static final List<CUIL> CUIL_IMPLS = ImmutableList.of(
            new RoomOS(),
            new CE(),
            new TC_TE(),
            new F()
    );

    /**
     * Callback interface used to construct the desired command for a specified
     * CUIL.
     */
    public interface CommandBuilderCallback {

        /**
         * Returns null when the given CUIL has no such command. Both build methods skip a null
         * result instead of failing.
         */
        TandbergCommandBuilder getCommand(CUIL cuilImpl);
    }

    /**
     * Determine the correct CUIL implementation to use for the endpoint as
     * determined by querying its system status.
     *
     * @param endpointState the endpoint state to determine the correct CUIL
     * implementation for.
     *
     * @return the correct CUIL implementation to use for the endpoint.
     */
    protected static CUIL getCUILImplementation(TandbergEndpointState endpointState) {
        // Only the status document is checked here. The configuration document plays no part in
        // picking a CUIL.
        Element statusRootEl = endpointState.status.getDocumentElement();
        for (CUIL cuilImpl : CUIL_IMPLS) {
            if (cuilImpl.isSupportedVersion(statusRootEl)) {
                return cuilImpl;
            }
        }
        // If no CUIL matches, the error names the version attribute, or failing that the xmlns
        // attribute, or "unknown". This applies to every per-endpoint operation, which all throw
        // UnsupportedOperationException.
        String cuilVersionIdentifier = getCUILVersion(statusRootEl);
        LOGGER.error("Unsupported CUIL version for firmware version {}", cuilVersionIdentifier);
        throw new UnsupportedOperationException("Unsupported CUIL version for firmware version " + cuilVersionIdentifier);
    }

    /**
     * Prefers "version" over "xmlns". For example, a root with both attributes reports the version
     * value.
     */
    private static String getCUILVersion(Element statusRootEl) {
        return statusRootEl.hasAttribute("version")
                ? statusRootEl.getAttribute("version")
                : statusRootEl.hasAttribute("xmlns")
                ? statusRootEl.getAttribute("xmlns")
                : "unknown";
    }

    /**
     * Build the command for the CUIL implementation the endpoint uses.
     *
     * @param commandBuilderCallback the callback used to construct the command
     * document.
     *
     * @param endpointState the state of the endpoint to build the command for.
     * @return the command document, or null if the CUIL has no such command
     */
    protected static Document buildCommand(CommandBuilderCallback commandBuilderCallback, TandbergEndpointState endpointState) {
        // Throws UnsupportedOperationException before the callback runs if the status matches no
        // CUIL.
        CUIL cuil = getCUILImplementation(endpointState);
        TandbergCommandBuilder command = commandBuilderCallback.getCommand(cuil);
        if (command != null) {
            return command.build();
        }
        return null;
    }

    /**
     * Build the commands for all supported CUIL implementations.
     *
     * @param commandBuilderCallback the callback used to construct the command
     * documents.
     *
     * @return a List of command documents for the specified command
     */
    protected static List<Document> buildAllVersionsOfCommand(CommandBuilderCallback commandBuilderCallback) {
        // Keyed by builder so that CUILs returning an equal builder produce just one document. The
        // LinkedHashMap keeps the first-seen order from CUIL_IMPLS. How builders count as
        // duplicates depends on TandbergCommandBuilder's equals and hashCode.
        Map<TandbergCommandBuilder, Document> commandDocuments = new LinkedHashMap<>();
        for (CUIL cuil : CUIL_IMPLS) {
            TandbergCommandBuilder command = commandBuilderCallback.getCommand(cuil);
            // The containsKey check means build() runs once per distinct builder, not once per
            // CUIL.
            if (command != null && !commandDocuments.containsKey(command)) {
                commandDocuments.put(command, command.build());
            }
        }
        // The result is immutable. It is empty when every CUIL returns null.
        return ImmutableList.copyOf(commandDocuments.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesEndpointStateRequireConfiguration(TandbergEndpointState endpointState) {
        // Configuration is needed when the status has no microphone mute state, or when OBTP
        // requires SIP registration.
        CUIL cuil = getCUILImplementation(endpointState);
        return !cuil.endpointStatusContainsMicrophoneMuteState() || cuil.obtpRequiresSipRegistration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesObtpRequireSipRegistration(TandbergEndpointState endpointState) {
        return getCUILImplementation(endpointState).obtpRequiresSipRegistration();
    }
}
