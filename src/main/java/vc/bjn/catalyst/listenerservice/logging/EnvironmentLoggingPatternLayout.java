/*
 * A log4j PatternLayout whose header is a snapshot of the running process, built fresh on each
 * getHeader call. It reports the build version, JVM uptime, time zone, OS, Java runtime, working
 * directory, user, host, heap figures, per-collector GC counts and time share, core and thread
 * counts, and, when available, the system load average. A dashed separator ends it. Normal log
 * events are formatted by the inherited pattern logic unchanged.
 */
package vc.bjn.catalyst.listenerservice.logging;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PatternLayout;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.LocalHostResolver;

/**
 * A logging pattern layout which prints environment information before the first log message.
 */
public class EnvironmentLoggingPatternLayout extends PatternLayout {

    /**
     * A line of 78 dashes that closes the header.
     */
    private static final String SEPARATOR = StringUtils.repeat('-', 78);

    /**
     * Prints the zone offset with separators, from hours and minutes up to milliseconds, such as
     * "+05:30"; a zero offset prints as "Z".
     */
    private static final DateTimeFormatter TIMEZONE_FORMATTER = new DateTimeFormatterBuilder()
            .appendTimeZoneOffset("Z", true, 2, 4)
            .toFormatter();

    /**
     * Creates a new EnvironmentLoggingPatternLayout with no conversion pattern.
     */
    public EnvironmentLoggingPatternLayout() {
        super();
    }

    /**
     * Creates a new EnvironmentLoggingPatternLayout with the specified conversion pattern.
     *
     * @param pattern the conversion pattern
     */
    public EnvironmentLoggingPatternLayout(String pattern) {
        super(pattern);
    }

    @Override
    public String getHeader() {

        String newLine = System.getProperty("line.separator");

        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        // Uptime is the divisor of the GC percentage below, so a value of 0 is raised to 1 to keep
        // that figure finite.
        if (uptime == 0L) {
            uptime += 1;
        }

        DateTimeZone zone = DateTimeZone.getDefault();
        // Get the time of the logger creation event (ie, RIGHT NOW) for the zone lookup
        long now = DateTime.now().getMillis();
        StringBuilder builder = new StringBuilder();
        builder.append("Listener Service : ").append(BuildVersion.get()).append(newLine);
        builder.append("Uptime           : ").append(uptime).append("ms").append(newLine);
        // The display name is looked up for the current instant, so a zone shows its daylight or
        // standard name as it applies right now.
        builder.append("Time zone        : ").append(zone.getID()).append(", ").append(zone.getName(now, Locale.US)).append(", ")
                .append(TIMEZONE_FORMATTER.withZone(zone).print(now)).append(newLine);
        builder.append("OS               : ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
                .append(" ").append(System.getProperty("os.arch")).append(newLine);
        builder.append("Java             : ").append(System.getProperty("java.vendor")).append(" ").append(System.getProperty("java.version"))
                .append(newLine);
        builder.append("Working directory: ").append(System.getProperty("user.dir")).append(newLine);
        builder.append("Running as       : ").append(System.getProperty("user.name")).append(newLine);
        builder.append("Host             : ").append(LocalHostResolver.getHostName()).append(", ")
                .append(LocalHostResolver.getHostAddress()).append(newLine);
        // All three figures are in bytes, straight from Runtime.
        builder.append("Memory           : max ").append(Runtime.getRuntime().maxMemory()).append(" total ")
                .append(Runtime.getRuntime().totalMemory()).append(" free ").append(Runtime.getRuntime().freeMemory()).append(newLine);
        builder.append("GC               : ");
        List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcBean : gcMXBeans) {
            // Collectors that are no longer valid are left out.
            if (!gcBean.isValid()) {
                continue;
            }
            // For example, 250 ms of collection time over an uptime of 10000 ms prints " (250ms,
            // 2.5%)".
            builder.append(gcBean.getName()).append(" ").append(gcBean.getCollectionCount())
                    .append(String.format(" (%dms, %01.1f%%)", gcBean.getCollectionTime(), 100.0 * (gcBean.getCollectionTime() / (double)uptime)))
                    .append(" ");
        }
        builder.append(newLine);

        builder.append("Cores            : ").append(Runtime.getRuntime().availableProcessors()).append(newLine);
        // No newline is added here, because the optional load-average line and the separator each
        // start with one.
        builder.append("Threads          : ").append(ManagementFactory.getThreadMXBean().getThreadCount());

        double systemLoadAverage = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        // A negative value means the platform cannot report a load average, so the line is left
        // out.
        if (systemLoadAverage >= 0) {
            builder.append(newLine).append(String.format("Load average     : %02.2f", systemLoadAverage));
        }
        builder.append(newLine).append(SEPARATOR).append(newLine);
        return builder.toString();
    }
}
