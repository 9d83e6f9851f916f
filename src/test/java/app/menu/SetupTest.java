/*
 * Each test copies the game's classes and resources, changes one resource in the copy, and runs
 * the game on it in a child JVM whose printed log is then searched. inOrder checks that the named
 * states were entered in the given sequence.
 */
package app.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import core.Host;

/**
 * The game started with changed resources, in a JVM of its own.
 */
public class SetupTest {
    /**
     * Each search starts at the index of the previous match, so each state must be entered at or
     * after the one before it; the first state not found makes the result false.
     */
    private static boolean inOrder(final String log, final String[] states) {
        int at = 0;
        for (int i = 0; i < states.length; ++i) {
            at = log.indexOf(states[i] + ": enter", at);
            if (at == -1) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void withoutMapSummariesTheMapScreenGivesWayToAMessage() throws Exception {
        final File classes = Host.copyClasses();
        // delete returns true only when the file existed in the copy, so this also checks the
        // resource was there to remove.
        assertTrue(new File(classes, "res/skirmish/mapsummary.dat").delete());
        // The keys are DOWN (-2), fire twice (-5) and then the right soft key (-7), as Host
        // defines them.
        final String log = Host.child(classes, null, "-2", "-5", "-5", "-7");
        assertTrue(log, inOrder(log, new String[] { "STATE_MENU_SELECT_MAP", "STATE_MENU_MESSAGE", "STATE_MENU_END_GAME", "STATE_MENU_OFFLINE" }));
        // Fire leaves the message in place; the right soft key leaves it.
        assertTrue(log, log.indexOf("STATE_MENU_MESSAGE: exit") > log.indexOf("press -7"));
    }

    @Test
    public void tutorialSetupGoesStraightToItsMissionAndItsBattle() throws Exception {
        final File classes = Host.copyClasses();
        final FileOutputStream config = new FileOutputStream(new File(classes, "res/config.txt"));
        // This config names a tutorial campaign and two factions; with it, three fire presses lead
        // straight from campaign to mission, content and world init, and the final 2000 ms wait
        // gives world init time to be logged.
        config.write("#campaign_tutorial\r\ntutorial\r\n#faction_name\r\nIron Legion\r\nSteam Guild\r\n".getBytes());
        config.close();
        final String log = Host.child(classes, null, "-5", "-5", "-5", "w2000");
        assertTrue(log, inOrder(log, new String[] { "STATE_MENU_CAMPAIGN", "STATE_MENU_MISSION", "STATE_MENU_CONTENT", "STATE_GAME_INIT_WORLD" }));
        assertFalse(log, log.contains("Exception"));
    }
}
