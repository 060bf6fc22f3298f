/*
 * A JUnit entry point that drives the app end to end on Robolectric. run takes the commands file
 * name from a system property and calls launch. launch builds a Host, prints its starting state,
 * then feeds the file one line at a time and prints what each line produced. print drains
 * PageShadow.loaded, so each printed block shows only the scripts sent since the previous one.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import svpn.tech.R;

/**
 * Starts the app on Robolectric and plays the page: each line of the file named by -Dcommands
 * goes to JSInterface.sendcore, the main looper runs for a second (the page polls once a
 * second), then the status, the scripts sent to the page and MainActivity.logText are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Without -Dcommands the file name is empty and only the starting state is printed.
        launch(System.getProperty("commands", ""), System.out);
    }

    public static Host launch(String file, PrintStream out) throws Exception {
        // Cleared first so scripts left from an earlier launch in the same JVM are not printed.
        PageShadow.loaded.clear();
        Host host = new Host();
        out.println("[start] activity created: " + host.activity.getClass().getName());
        out.println("[start] page: " + shadowOf(host.page()).getLastLoadedUrl());
        // Prints the registered bridge object, or null when the activity registered none, before
        // any command runs.
        out.println("[start] JSInterface: " + shadowOf(host.page()).getJavascriptInterface("JSInterface"));
        print(host, out);
        if (file != null && !file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                // Blank lines are skipped and send nothing.
                if (line.isEmpty()) {
                    continue;
                }
                out.println("> " + line);
                host.sendcore(line);
                // The condition is always false, so await keeps pumping for the full second
                // instead of stopping early.
                host.await(() -> false, 1000);
                print(host, out);
            }
        }
        // The Host is returned so callers can inspect its services and screens after the commands.
        return host;
    }

    private static void print(Host host, PrintStream out) {
        out.println("  status: " + ((TextView) host.activity.findViewById(R.id.status)).getText());
        for (String url : PageShadow.loaded) {
            // Only javascript: URLs are printed, without the prefix; pages loaded by URL are
            // dropped when the list is cleared.
            if (url.startsWith("javascript:")) {
                out.println("  page: " + url.substring("javascript:".length()));
            }
        }
        PageShadow.loaded.clear();
        out.println("  log: " + MainActivity.logText);
    }
}
