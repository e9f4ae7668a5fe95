/*
 * A JUnit class rule that starts the Python portal server before a test class and stops it
 * afterwards. before optionally writes an edited copy of the data file, then starts the server
 * with port 0 so that it picks a free port. It reads the server's first output line for the URL
 * and publishes it as the portal.server system property. A daemon thread then collects every later
 * line into output, which pin searches from the newest line back.
 */
package com.zalmelix.thelahorelyceum;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the portal stand-in (stubs/portal/server.py) on a free port for a test class, and points the app at it. */
public class Portal extends ExternalResource {
    private Process process;
    private final List<String> output = new ArrayList<>();
    /**
     * Read as consecutive find and replace pairs, so its length is expected to be even.
     */
    private final String[] dataChange;

    /** A stand-in whose data file has each text {@code dataChange[2i]} replaced by {@code dataChange[2i+1]}. */
    public Portal(String... dataChange) {
        this.dataChange = dataChange;
    }

    @Override
    protected void before() throws Exception {
        File data = new File("stubs/portal/data.json");
        if (dataChange.length > 0) {
            String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
            // Pairs apply in order on the text the earlier pairs produced, so a later pair can
            // match what an earlier one wrote.
            for (int i = 0; i < dataChange.length; i += 2) text = text.replace(dataChange[i], dataChange[i + 1]);
            data = File.createTempFile("portal", ".json");
            data.deleteOnExit();
            Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        process = new ProcessBuilder("python3", "stubs/portal/server.py", "--port", "0", "--data", data.getPath())
                .directory(new File(System.getProperty("user.dir"))).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = reader.readLine();
        // Everything from the first occurrence of http to the line's end becomes the address; a
        // first line without it makes indexOf return -1 and substring throw.
        System.setProperty("portal.server", first.substring(first.indexOf("http")));
        Thread lines = new Thread(() -> {
            try {
                // output is shared with pin on the test thread, so each add and each search holds
                // its lock.
                for (String line; (line = reader.readLine()) != null; )
                    synchronized (output) { output.add(line); }
            } catch (Exception ignored) { }
        });
        lines.setDaemon(true);
        lines.start();
    }

    @Override
    protected void after() {
        process.destroy();
        try { process.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    /** The last PIN that the stand-in printed for this mobile number (as it would text it). */
    public String pin(String mobile) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, since the server writes its lines on
        // its own schedule.
        for (int i = 0; i < 100; i++) {
            synchronized (output) {
                // A matching line is PIN, the number and the PIN separated by single spaces, so
                // the third token is returned; searching backwards gives the newest.
                for (int j = output.size() - 1; j >= 0; j--)
                    if (output.get(j).startsWith("PIN " + mobile + " ")) return output.get(j).split(" ")[2];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no PIN for " + mobile);
    }
}
