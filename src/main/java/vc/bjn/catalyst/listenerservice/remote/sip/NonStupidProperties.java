package vc.bjn.catalyst.listenerservice.remote.sip;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Stack options that may hold objects as well as strings. JAIN-SIP wraps the options it is given
 * in a {@code MergedSystemProperties} that hands out string values only; {@link #getObject} finds
 * an object value through that wrapper.
 */
public class NonStupidProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * The value under key, looked up in options and, when options is JAIN-SIP's wrapper, in the
     * options it wraps.
     */
    static Object getObject(final Properties options, final String key) {
        final Object value = options.get(key);
        // A found value, or options that are not the wrapper, is returned as is, even when null.
        if (value != null || !"gov.nist.javax.sip.MergedSystemProperties".equals(options.getClass().getName())) {
            return value;
        }
        try {
            // Reads the wrapped options by reflection. The call recurses, so wrappers nested
            // inside wrappers are also unwrapped.
            final Field parent = options.getClass().getDeclaredField("parent");
            parent.setAccessible(true);
            return getObject((Properties) parent.get(options), key);
        } catch (final ReflectiveOperationException e) {
            // The stack cannot be set up without these options, so a missing or unreadable field
            // stops the caller.
            throw new IllegalStateException("Cannot read the SIP stack options", e);
        }
    }
}
