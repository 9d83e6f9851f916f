package level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import actor.Actor;
import actor.ActorTable;
import actor.BattleState;
import actor.UnitStats;
import app.menu.World;
import game.Scene;
import logic.SlotIndex;
import script.runtime.core.data.VariableTable;
import script.runtime.core.vm.exec.error.ScriptException;

/**
 * The rules a battle rests on: the tables a map builds, the script's timing and errors, walking
 * and the victory timers. No MIDlet runs here; the level is started on a small map.
 */
public class LevelRulesTest {
    private static final String MAP = "basetype 1 500 64 32 4\nbasetype 2 600 64 32 5\n"
            + "kind 1 Rifleman 1 100 3 6 600 1\nkind 2 Tank 2 240 8 14 900 2\n"
            + "base 9 160 560 500\nbase 10 560 160 600\nstrip 0 12 0 320 336 3 4 -28\n"
            + "unit 2 1 208 592 240 1\nunit 1 2 360 488 100 0\nvar 2 1 150\nvar 2 10 7\n";

    private static void start(final String script) throws ScriptException {
        Level.mapData = LevelRulesTest.MAP.getBytes();
        Level.scriptData = script.getBytes();
        Level.getInstance().start((byte) 1);
    }

    private static VariableTable variables() {
        return BattleState.getInstance().getVariables();
    }

    @Before
    public void world() {
        Scene.reset();
        World.units.addElement(new Actor((short) 0, true));
        World.units.addElement(new Actor((short) 1, true));
        for (int i = 0; i < 3; ++i) {
            World.props.addElement(new Actor((short) i, false));
        }
    }

    @Test
    public void mapBuildsTheUnitAndBuildingTablesAndTheStartValues() throws Exception {
        start("");
        // Own columns from 16777216, kind columns below.
        assertEquals(208, ActorTable.get(0, 16777216));
        assertEquals(2, ActorTable.get(1, 16777220));
        assertEquals(4, ActorTable.get(1, 16777222));
        assertEquals(-1, ActorTable.get(0, 16777225));
        assertEquals(240, ActorTable.get(0, 16777224));
        assertEquals(240, ActorTable.get(0, 4));
        assertEquals(14, ActorTable.get(0, 18));
        assertEquals(3, ActorTable.get(1, 13));
        assertEquals("Tank", ActorTable.getObject(0, 1));
        assertEquals(1, BattleState.unitCount());
        assertEquals(-1, ActorTable.get(5, 16777216));
        // Bases first, by side, then the strips.
        assertEquals(2, UnitStats.stat(1, 0));
        assertEquals(10, UnitStats.stat(1, 1));
        assertEquals(600, UnitStats.stat(1, 3));
        assertEquals(12, UnitStats.stat(2, 1));
        assertEquals(64, UnitStats.rawStat(2, 1));
        assertEquals(0, UnitStats.rawStat(3, 1));
        assertEquals(1, UnitStats.getTotal(1, 0));
        assertEquals(150, BattleState.ironStock(1));
        assertEquals(7, SlotIndex.supplyOf(2));
        ActorTable.set(1, 16777218, (short) 300);
        ActorTable.set(1, 16777225, (short) 0);
        ActorTable.reset(1);
        assertEquals(-1, ActorTable.get(1, 16777225));
        assertEquals(360, ActorTable.get(1, 16777218));
        ActorTable.release(1);
        assertFalse(ActorTable.isValid(1));
    }

    @Test
    public void scriptLinesRunOnceWhenTheClockReachesThem() throws Exception {
        start("0 var 1 7 4\n2 unit 1 8 60\n2 building 0 3 420\n5 var 3 20 1\n");
        Level.getInstance().tick(999);
        assertEquals(4, variables().getInt(1, 7));
        assertEquals(100, ActorTable.get(1, 16777224));
        assertEquals(0, BattleState.now());
        Level.getInstance().tick(1001);
        assertEquals(2, BattleState.now());
        assertEquals(60, ActorTable.get(1, 16777224));
        assertEquals(420, UnitStats.stat(0, 3));
        assertEquals(0, BattleState.getResultType());
        // A line that ran does not run again.
        variables().setInt(1, 7, 9);
        Level.getInstance().tick(3000);
        assertEquals(9, variables().getInt(1, 7));
        assertEquals(1, BattleState.getResultType());
    }

    @Test
    public void malformedLinesThrowAfterTheRestIsLoaded() throws Exception {
        final String[] bad = { "1 march 1 2", "1 var 1 2", "x var 1 2 3", "1 var 9 0 1", "1 unit 7 0 5", "1 unit 0 10 5", "1 building 3 0 1", "1 event 2 1 1 500" };
        for (int i = 0; i < bad.length; ++i) {
            try {
                start("1 var 1 8 5\n" + bad[i] + "\n1 var 1 9 6\n");
                fail(bad[i]);
            }
            catch (ScriptException ex) {
                assertEquals("malformed script line: " + bad[i], ex.getMessage());
            }
            Level.getInstance().tick(1000);
            assertEquals(5, variables().getInt(1, 8));
            assertEquals(6, variables().getInt(1, 9));
        }
    }

    @Test
    public void aSideWinsWhenItsRunningVictoryTimerEnds() throws Exception {
        start("1 var 3 16 4\n1 var 3 15 2\n1 var 3 12 65536\n");
        // Side 1's timer has an end but is not on; side 2's runs to second 4.
        Level.getInstance().tick(3000);
        assertEquals(0, BattleState.getResultType());
        Level.getInstance().tick(1000);
        assertEquals(2, BattleState.getResultType());
        variables().setInt(3, 11, 65536);
        Level.getInstance().tick(1000);
        assertEquals(2, BattleState.getResultType());
    }

    @Test
    public void livingUnitsWalkToTheirOrderTarget() throws Exception {
        start("0 unit 0 2 212\n0 unit 0 3 590\n0 unit 1 2 300\n0 unit 1 6 0\n");
        Level.getInstance().tick(40);
        assertEquals(209, ActorTable.get(0, 16777216));
        assertEquals(591, ActorTable.get(0, 16777217));
        Level.getInstance().tick(1000);
        assertEquals(212, ActorTable.get(0, 16777216));
        assertEquals(590, ActorTable.get(0, 16777217));
        assertEquals(360, ActorTable.get(1, 16777216));
    }

    @Test
    public void queuesAndFactionsReadTheirSlots() throws Exception {
        start("");
        final int[] queues = variables().table(5);
        queues[SlotIndex.of(2, 0)] = 2;
        queues[SlotIndex.of(2, 1)] = 1;
        assertEquals(2, BattleState.queueLength(2));
        assertEquals(0, BattleState.queueLength(1));
        assertFalse(SlotIndex.hasSlot(2));
        queues[SlotIndex.of(2, 0) + 4] = 1;
        assertTrue(SlotIndex.hasSlot(2));
        assertTrue(SlotIndex.isUnitSlot(3) && !SlotIndex.isUnitSlot(256));
        // Before the menus set the factions, the picked ones stand in.
        BattleState.faction1 = 2;
        BattleState.faction2 = 1;
        assertEquals(2, BattleState.sideOf(1));
        assertEquals(1, BattleState.otherSide(1));
        variables().setInt(1, 4, 2);
        assertEquals(2, BattleState.otherSide(1));
    }
}
