package app.menu;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import core.Host;

/**
 * The sound option, flipped in one run of the game and found again in the next.
 */
public class OptionsTest {
    @Test
    public void soundOptionFlipsAndIsKeptForTheNextStart() throws Exception {
        final File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        // Options is the third item; fire there flips the sound line.
        final String first = Host.child(null, home, "-2", "-2", "-5", "-5");
        assertTrue(first, first.contains("sound at start: false"));
        assertTrue(first, first.contains("Controller.STATE_MENU_OPTIONS: enter"));
        assertTrue(first, first.contains("sound at end: true"));
        final String second = Host.child(null, home, "-2", "-2", "-5", "-5");
        assertTrue(second, second.contains("sound at start: true"));
        assertTrue(second, second.contains("sound at end: false"));
    }
}
