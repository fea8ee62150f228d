/*
 * Renders a status page for authorized callers, while unauthorized ones get the index page. It
 * fills web/monitor.html with the disk usage taken from a shell pipeline, JVM heap figures in KiB
 * and the wire-logging setting.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Status and Stats Endpoint
 */
@Component
@Path("/monitor")
@Profile({"default", "no-config"})
public class MonitorHandler extends ListenerServiceHttpHandler {

    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorHandler.class);

    // Kept as text because it is only substituted into the page; defaults to "false".
    @Value( "${log.http:false}" )
    protected String wireloggingEnabled;

    @Override
    public void service(Request request, Response response) throws Exception {
        response.setContentType("text/html");
        response.setCharacterEncoding(UTF_8);

        if (!isAuthorized(request)) {
            sendIndexPage(response);
        } else {

            // df reports the local root filesystem, grep keeps the data line, tr squeezes runs of
            // spaces and cut takes field five, the use percentage such as 42%. The result ends
            // with a newline, or is empty if the command fails.
            String usedDiskSpace = runCommand("df -l / | grep / | tr -s ' ' | cut -d ' ' -f 5");

            Runtime runtime = Runtime.getRuntime();
            NumberFormat format = NumberFormat.getInstance();

            // maxMemory is the heap ceiling, totalMemory is the heap currently reserved, and
            // freeMemory is the unused part of that reservation.
            long maxMemory = runtime.maxMemory();
            long allocatedMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();

            InputStream inputStream = MonitorHandler.class.getClassLoader().getResourceAsStream("web/monitor.html");
            String inputString = IOUtils.toString(inputStream, UTF_8);
            inputStream.close();

            inputString = inputString.replace("{{used_disk_space}}", usedDiskSpace);
            // Integer division by 1024 truncates bytes to whole KiB before locale grouping, so
            // 1,049,000 bytes shows as 1,024 in an English locale.
            inputString = inputString.replace("{{free_memory}}", format.format(freeMemory / 1024));
            inputString = inputString.replace("{{allocated_memory}}", format.format(allocatedMemory / 1024));
            inputString = inputString.replace("{{max_memory}}", format.format(maxMemory / 1024));
            // Free space inside the reservation plus the room the heap may still grow: max
            // 1,000,000 KiB, allocated 400,000 and free 50,000 give 650,000.
            inputString = inputString.replace("{{total_free_memory}}", format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024));
            inputString = inputString.replace("{{wireloggingEnabled}}", wireloggingEnabled);

            response.getWriter().write(inputString);
        }
    }

    private String runCommand(String command) {
        StringBuffer output = new StringBuffer();

        // Running through /bin/sh -c lets the pipes in the command string work; this needs a POSIX
        // shell at that path.
        String[] fullCommand = {"/bin/sh", "-c", command};

        try {
            Process process = Runtime.getRuntime().exec(fullCommand);
            // Waits for the process to exit before reading, and collects standard output only.
            process.waitFor();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
        } catch (IOException | InterruptedException e) {
            // Failures are logged, and whatever output was gathered so far, often nothing, is
            // returned instead of an exception.
            LOGGER.error("Something went wrong: {}", e.getMessage());
        }

        return output.toString();
    }

}
