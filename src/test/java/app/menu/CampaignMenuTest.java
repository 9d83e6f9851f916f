/*
 * Drives a freshly booted game through the campaign, practice-level and mission menus with fire
 * and the right soft key. It checks how many labels each menu has, the stored progress, the layout
 * of a long mission name and the map and script bytes the chosen mission loads. progress() reads
 * the campaign record store, menu() reaches the controller's private menu, and to() presses a key
 * and waits for a state's update line. The other menu tests reuse these three helpers.
 */
package app.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import core.Host;
import level.Level;

/**
 * The campaign menus on a first start, up to the start of the chosen mission.
 */
public class CampaignMenuTest {
    /**
     * Opening with create set to false makes this throw when the game has not written the store
     * yet; only the first enumerated record is read, as two ints in the order campaign then
     * mission, e.g. {0, 0} on a first start.
     */
    static int[] progress() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("campaign", false);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        return new int[] { in.readInt(), in.readInt() };
    }

    /**
     * Reflection is needed because the controller keeps its menu private, and the tests read its
     * label arrays and result fields.
     */
    static MenuScreen menu() {
        return (MenuScreen) Host.field(MenuScreen2.controller, "menu");
    }

    /**
     * The mark comes before the press, so await only matches an update line logged after this key
     * and not one left from an earlier state.
     */
    static void to(final int key, final String state) {
        Host.mark();
        Host.press(key);
        Host.await(state + ": update");
    }

    @Test
    public void firstStartListsTheFirstCampaignAndStartsTheHardMissionOnFire() throws Exception {
        Host.boot();
        to(Host.FIRE, "STATE_MENU_CAMPAIGN");
        assertEquals(1, menu().campaignLabels.length);
        assertArrayEquals(new int[] { 0, 0 }, progress());
        to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        assertEquals(2, menu().practiceLabels.length);
        to(Host.SOFT_RIGHT, "STATE_MENU_CAMPAIGN");
        to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        // DOWN picks the second of the two practice rows, which is the row that leads on to the
        // mission list.
        Host.press(Host.DOWN);
        to(Host.FIRE, "STATE_MENU_MISSION");
        assertEquals(1, menu().missionLabels.length);
        to(Host.SOFT_RIGHT, "STATE_MENU_CAMPAIGN");
        to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        Host.press(Host.DOWN);
        // A name too wide for the cursor's row, with no colon, takes the two-line layout.
        final Mission mission = (Mission) MenuScreen2.currentCampaign.missions.elementAt(0);
        // The name is changed on the shared Mission object before the mission menu opens, so the
        // menu lays out the new text.
        mission.name = "The Long Road to the Northern Steam Works";
        to(Host.FIRE, "STATE_MENU_MISSION");
        Host.frames(3);
        assertTrue(((Boolean) Host.field(menu(), "overflowing")).booleanValue() && Host.rowOf(Host.colorOf("ui_cursor"), 0, 240) > 0);
        // Only the log since the mark set by the last to() is searched, so this covers drawing the
        // mission page.
        assertFalse(Host.log(), Host.log().contains("Exception"));
        to(Host.FIRE, "STATE_MENU_CONTENT");
        assertEquals(mission.beginText, MenuScreen2.resultText);
        Host.frames(3);
        assertTrue(Host.rowOf(Host.colorOf("ui_avamb1"), 0, 240) > 0);
        assertTrue(Host.rowOf(Host.colorOf(mission.briefing), 0, 240) > 0);
        // Fire on the briefing page starts world init, and by then the level holds the bytes of
        // the c1 map and its c1h script.
        to(Host.FIRE, "STATE_GAME_INIT_WORLD");
        assertArrayEquals(Host.resource("/res/campaign/c1.sim"), Level.mapData);
        assertArrayEquals(Host.resource("/res/campaign/c1h.dat"), Level.scriptData);
    }
}
