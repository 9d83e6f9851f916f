/*
 * Plays a skirmish on the second map from difficulty row 2 and pauses and resumes the MIDlet
 * through MicroEmulator to check the battle clock. It then waits, pressing nothing, for the loss
 * page. A skirmish on the first map from row 0 follows, checking that the opponent, units, result
 * and clock start anew. start() drives the menus from the offline menu and returns once
 * Level.state is 1.
 */
package app.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import actor.ActorTable;
import actor.BattleState;
import core.Host;
import game.Opponent;
import level.Level;

/**
 * A lost skirmish on Iron Ridge, paused and resumed, then a second skirmish.
 */
public class SkirmishTest {
    // From the offline menu: map (0 or 1), own and enemy faction, difficulty row.
    private static void start(final int map, final int row) {
        // selectionIndex[1] is checked before each press, so the cursor reaches the skirmish row
        // from wherever the previous visit left it.
        while (CampaignMenuTest.menu().selectionIndex[1] != 1) {
            Host.press(Host.DOWN);
        }
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_MAP");
        for (int i = 0; i < map; ++i) {
            Host.press(Host.RIGHT);
        }
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_SELECT_FACTION");
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_PRACTICE_LEVEL");
        for (int i = 0; i < row; ++i) {
            Host.press(Host.DOWN);
        }
        // The mark is set just before the last fire, so the world init line from an earlier
        // skirmish is not matched.
        Host.mark();
        Host.press(Host.FIRE);
        Host.await("STATE_GAME_INIT_WORLD: enter");
        Host.until(new Host.Check() { public boolean ok() { return Level.state == 1; } });
    }

    @Test
    public void skirmishRunsPausesAndEndsAndTheNextStartsClean() throws Exception {
        Host.boot();
        start(1, 2);
        // The same Opponent reference is checked again after the second start, where its
        // difficulty and map name have changed.
        final Opponent opponent = Level.getInstance().game.opponent;
        assertEquals(0, opponent.difficulty);
        assertEquals("ridge", opponent.mapName);
        assertArrayEquals(Host.resource("/res/skirmish/ridge.sim"), Level.mapData);
        assertEquals(1, BattleState.getFaction(1));
        assertEquals(2, BattleState.getFaction(2));
        Host.until(new Host.Check() { public boolean ok() { return BattleState.now() >= 3; } });
        // pauseApp and startApp are called directly on the running MIDlet through the emulator's
        // bridge, as the platform does on interruption.
        MIDletBridge.getMIDletAccess().pauseApp();
        final int paused = BattleState.now();
        Host.sleep(4000);
        assertEquals(paused, BattleState.now());
        MIDletBridge.getMIDletAccess().startApp();
        Host.sleep(2000);
        // The clock goes on from where it stopped; the pause is not counted.
        assertTrue(BattleState.now() > paused && BattleState.now() <= paused + 3);
        assertTrue(Host.rowOf(0x3a7d2c, 0, 240) >= 0 && Host.rowOf(Host.colorOf("btm_R2"), 184, 240) > 0);
        Host.mark();
        // No key is pressed here; the battle runs on until the result page is logged, and that
        // page shows the loss image.
        Host.await("STATE_MENU_RESULT: update");
        Host.frames(3);
        assertTrue(Host.rowOf(Host.colorOf("ui_lose"), 0, 240) > 0);
        CampaignMenuTest.to(Host.FIRE, "STATE_MENU_OFFLINE");
        start(0, 0);
        assertEquals(2, opponent.difficulty);
        assertEquals("valley", opponent.mapName);
        assertEquals(5, app.menu.World.units.size());
        // A result type of 0, a clock under 3 s and the checked table value together show the
        // second battle did not carry state over from the lost one.
        assertEquals(0, BattleState.getResultType());
        assertTrue(BattleState.now() < 3);
        assertEquals(100, ActorTable.get(3, 16777224));
    }
}
