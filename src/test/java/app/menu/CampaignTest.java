/*
 * Points user.home at a new empty folder and boots with file-backed record stores, so the progress
 * can be read again by a second JVM. The first mission is played from its briefing, which moves on
 * by itself, to the result page, where the values and the cursor's stop are checked. The end page
 * then scrolls, progress becomes 0 1, and the second mission follows. After that second win,
 * progress is 1 0 and two campaigns are listed. A child game on the same home finally reports the
 * reached campaign.
 */
package app.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import actor.ActorTable;
import actor.BattleState;
import core.Host;
import level.Level;

/**
 * Two won missions of the first campaign, from the briefing to the next campaign, and the progress
 * found again when the game starts anew.
 */
public class CampaignTest {
    /**
     * rowOf gives -1 when the colour is absent and 0 when it touches the top row, so only a colour
     * first found below row 0 counts as shown.
     */
    private static boolean shows(final String image) {
        return Host.rowOf(Host.colorOf(image), 0, 240) > 0;
    }

    /**
     * The mark is set only after the battle is running, so the await matches the result page of
     * this battle; the three frames let that page draw before its images are looked for.
     */
    private static void winBattle() {
        Host.until(new Host.Check() { public boolean ok() { return Level.state == 1; } });
        Host.mark();
        Host.await("STATE_MENU_RESULT: update");
        Host.frames(3);
        assertTrue(shows("ui_win") && shows("ui_ava1") && shows("ui_ava2"));
    }

    @Test
    public void wonMissionsLeadThroughTheirEndPagesToTheNextCampaign() throws Exception {
        // Deleting the unique temp file and making a directory of the same name gives an empty
        // folder no other run uses.
        final File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        // This is set before boot so that the record stores written under --rms file go into this
        // folder, which child() later passes to the second JVM as its home.
        System.setProperty("user.home", home.getPath());
        Host.boot("--rms", "file");
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CAMPAIGN");
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_MISSION");
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CONTENT");
        // The briefing scrolls away by itself and the easy files are read.
        Host.await("STATE_GAME_INIT_WORLD: enter");
        assertArrayEquals(Host.resource("/res/campaign/c1.sim"), Level.mapData);
        assertArrayEquals(Host.resource("/res/campaign/c1e.dat"), Level.scriptData);
        Host.until(new Host.Check() { public boolean ok() { return BattleState.now() >= 12; } });
        assertTrue(ActorTable.get(3, 16777216) < 360 && ActorTable.get(3, 16777224) <= 50);
        winBattle();
        final MenuScreen menu = CampaignMenuTest.menu();
        assertEquals(0, menu.resultMinutes);
        assertEquals(30, menu.resultSeconds);
        assertEquals("3", menu.resultRows[0][0]);
        assertEquals("2", menu.resultRows[0][2]);
        assertEquals("50%", menu.resultRows[4][0]);
        // The cursor stops at the last of the six rows.
        for (int i = 0; i < 6; ++i) {
            Host.press(Host.DOWN);
        }
        assertEquals(5, menu.resultIndex[1]);
        // UP moving back one row from 5 shows that the earlier presses stopped at the last row
        // instead of wrapping.
        Host.press(Host.UP);
        assertEquals(4, menu.resultIndex[1]);
        // This is kept now because currentMission moves on to the next mission once the end page
        // is left, as checked at index 1 below.
        final Mission first = MenuScreen2.currentMission;
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CONTENT");
        assertEquals(first.endText, MenuScreen2.resultText);
        Host.frames(3);
        assertTrue(shows(first.epilogue));
        // No key is pressed between the two reads, so the drop in scrollPos within half a second
        // shows the end page scrolls by itself.
        final int scroll = menu.scrollPos;
        Host.sleep(500);
        assertTrue(menu.scrollPos < scroll);
        assertArrayEquals(new int[] { 0, 1 }, CampaignMenuTest.progress());
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CONTENT");
        assertEquals(1, MenuScreen2.currentMission.index);
        assertEquals(MenuScreen2.currentMission.beginText, MenuScreen2.resultText);
        Host.frames(3);
        assertTrue(shows("ui_avamb1"));
        // The last battle's HUD images are let go, the frame pieces among them.
        assertFalse(MenuScreen2.controller.images.containsKey("btm_L2_B"));
        assertFalse(Host.log(), Host.log().contains("Exception"));
        CampaignMenuTest.to(Host.FIRE, "STATE_GAME_INIT_WORLD");
        winBattle();
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CONTENT");
        // After the second win, progress moves to campaign 1, mission 0.
        assertArrayEquals(new int[] { 1, 0 }, CampaignMenuTest.progress());
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_CAMPAIGN");
        assertEquals(2, menu.campaignLabels.length);
        // The child JVM boots on the same home, presses fire (-5), waits 500 ms and prints
        // campaignLevel and campaignMission as they were loaded back from disk.
        final String again = Host.child(null, home, "-5", "w500");
        assertTrue(again, again.contains("campaign reached: 1 0"));
    }
}
