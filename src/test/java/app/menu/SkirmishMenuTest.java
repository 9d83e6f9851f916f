/*
 * Walks the skirmish menus from the offline menu's second item: the map choice with LEFT and
 * RIGHT, the factions, where fire picks and the right soft key cancels, the difficulty rows and
 * the countdown screen. Each map is recognised on screen by the colour of the top-left pixel of
 * its summary image. The test ends once world init comes no sooner than the countdown allows.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import actor.BattleState;
import core.Host;

/**
 * The skirmish menus: map, factions, difficulty and the loading countdown.
 */
public class SkirmishMenuTest {
    private static boolean shows(final String image) {
        return Host.rowOf(Host.colorOf(image), 0, 240) > 0;
    }

    // Whether the icon of map n shows.
    private static boolean showsMap(final int n) {
        // mapSummaries[n][0] holds the map's Image, and its pixel at 0,0 is the colour searched
        // for, so the check counts on that colour not appearing elsewhere on the screen.
        final int[] rgb = new int[1];
        ((Image) MenuScreen2.mapSummaries[n][0]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return Host.rowOf(rgb[0], 0, 240) > 0;
    }

    @Test
    public void mapsFactionsAndDifficultyLeadToTheCountdown() throws Exception {
        Host.boot();
        Host.press(Host.DOWN);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_MAP");
        Host.frames(2);
        assertEquals("Green Valley", MenuScreen2.mapSummaries[0][2]);
        assertTrue(showsMap(0) && !showsMap(1));
        Host.press(Host.RIGHT);
        assertTrue(showsMap(1) && !showsMap(0));
        Host.press(Host.LEFT);
        assertTrue(showsMap(0));
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_FACTION");
        assertEquals("valley", BattleState.mapName);
        // Fire sets faction1 to 1; the right soft key then clears it to -1 while the faction
        // screen stays open.
        Host.press(Host.FIRE);
        assertEquals(1, BattleState.faction1);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(-1, BattleState.faction1);
        // A second right soft key, now with no faction picked, goes back to the map screen.
        CampaignMenuTest.to(Host.SOFT_RIGHT, "STATE_MENU_SELECT_MAP");
        Host.press(Host.RIGHT);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_FACTION");
        assertEquals("ridge", BattleState.mapName);
        // Fire picks the own faction, and RIGHT with the next fire picks the enemy, which gives
        // factions 1 and 2.
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        assertEquals(1, BattleState.faction1);
        assertEquals(2, BattleState.faction2);
        // With two factions chosen, the difficulty menu has three rows.
        assertEquals(3, CampaignMenuTest.menu().practiceLabels.length);
        Host.press(Host.DOWN);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_FACTION");
        final long start = System.currentTimeMillis();
        // Step 4 is the countdown screen, which shows both avatars, the countdown image and the
        // chosen map's icon together.
        Host.until(new Host.Check() { public boolean ok() { return MenuScreen2.skirmishStep == 4; } });
        assertTrue(shows("ui_ava1") && shows("ui_ava2") && shows("ui_cd") && showsMap(1));
        Host.await("STATE_GAME_INIT_WORLD: enter");
        // At least 2.9 s pass between fire on the difficulty row and world init.
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }
}
