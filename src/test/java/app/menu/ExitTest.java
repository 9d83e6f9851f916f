/*
 * Opens the exit prompt with the right soft key, backs out to the offline menu with it, then opens
 * it again and confirms with fire. The test then waits for the frame statistics line and
 * notifyDestroyed, and checks that the options store holds exactly one record.
 */
package app.menu;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import core.Host;

/**
 * Leaving the game from the offline menu.
 */
public class ExitTest {
    @Test
    public void exitAsksThenClosesAfterWritingTheOptions() throws Exception {
        Host.boot();
        Host.mark();
        Host.press(Host.SOFT_RIGHT);
        Host.await("Controller.STATE_MENU_EXIT: enter");
        Host.press(Host.SOFT_RIGHT);
        Host.await("Controller.STATE_MENU_OFFLINE: enter");
        Host.mark();
        Host.press(Host.SOFT_RIGHT);
        Host.await("Controller.STATE_MENU_EXIT: enter");
        Host.press(Host.FIRE);
        Host.await("Frame Count/Loss");
        Host.await("notifyDestroyed");
        final RecordStore options = RecordStore.openRecordStore("options", false);
        assertEquals(1, options.getNumRecords());
    }
}
