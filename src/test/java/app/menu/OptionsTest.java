package app.menu;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The sound option, flipped in one run of the game and found again in the next.
 */
public class OptionsTest {
    // Runs the game in a JVM of its own with a record store on disk under home, pressing the keys.
    private static String run(final File home, final String... keys) throws Exception {
        final String[] command = new String[8 + keys.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-Duser.home=" + home;
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = "core.Host";
        command[6] = "--rms";
        command[7] = "file";
        System.arraycopy(keys, 0, command, 8, keys.length);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final StringBuffer out = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
        }
        process.waitFor();
        return out.toString();
    }

    @Test
    public void soundOptionFlipsAndIsKeptForTheNextStart() throws Exception {
        final File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        // Options is the third item; fire there flips the sound line.
        final String first = run(home, "-2", "-2", "-5", "-5");
        assertTrue(first, first.contains("sound at start: false"));
        assertTrue(first, first.contains("Controller.STATE_MENU_OPTIONS: enter"));
        assertTrue(first, first.contains("sound at end: true"));
        final String second = run(home, "-2", "-2", "-5", "-5");
        assertTrue(second, second.contains("sound at start: true"));
        assertTrue(second, second.contains("sound at end: false"));
    }
}
