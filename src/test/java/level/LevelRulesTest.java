/*
 * Feeds a small text map into Level's static map and script fields and starts level 1. It then
 * reads the results back through ActorTable, UnitStats, BattleState and SlotIndex, so each
 * expected value can be traced to one map line.
 */
package level;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import actor.ActorTable;
import actor.BattleState;
import actor.UnitStats;
import logic.SlotIndex;

/**
 * How a map builds the battle's tables and start values. No MIDlet runs here; the level is
 * started on a small map.
 */
public class LevelRulesTest {
    private static final String MAP = "basetype 1 500 64 32 4\nbasetype 2 600 64 32 5\n"
            + "kind 1 Rifleman 1 100 3 6 600 1\nkind 2 Tank 2 240 8 14 900 2\n"
            + "base 9 160 560 500\nbase 10 560 160 600\nstrip 0 12 0 320 336 3 4 -28\n"
            + "unit 2 1 208 592 240 1\nunit 1 2 360 488 100 0\nvar 2 1 150\nvar 2 10 7\n";

    @Test
    public void mapBuildsTheUnitAndBuildingTablesAndTheStartValues() throws Exception {
        Level.mapData = LevelRulesTest.MAP.getBytes();
        // The script is empty, so no script line runs on top of the map's values.
        Level.scriptData = "".getBytes();
        Level.getInstance().start((byte) 1);
        // Own columns from 16777216, kind columns below.
        assertEquals(208, ActorTable.get(0, 16777216));
        assertEquals(2, ActorTable.get(1, 16777220));
        assertEquals(4, ActorTable.get(1, 16777222));
        assertEquals(-1, ActorTable.get(0, 16777225));
        // Unit 0 comes from the first unit line: 208 is its first own column and 240 its ninth.
        assertEquals(240, ActorTable.get(0, 16777224));
        // Unit 0 is of kind 2, so its kind columns hold the Tank line's numbers: 240 here and 14
        // at column 18.
        assertEquals(240, ActorTable.get(0, 4));
        assertEquals(14, ActorTable.get(0, 18));
        assertEquals(3, ActorTable.get(1, 13));
        assertEquals("Tank", ActorTable.getObject(0, 1));
        assertEquals(1, BattleState.unitCount());
        // Bases first, by side, then the strips.
        assertEquals(2, UnitStats.stat(1, 0));
        // Building 1 is the second base line, so stat 1 holds its 10 and stat 3 its 600.
        assertEquals(10, UnitStats.stat(1, 1));
        assertEquals(600, UnitStats.stat(1, 3));
        // Building 2 is the strip, whose second number 12 is stat 1.
        assertEquals(12, UnitStats.stat(2, 1));
        assertEquals(64, UnitStats.rawStat(2, 1));
        assertEquals(1, UnitStats.getTotal(1, 0));
        // The 150 and the 7 come from the two var lines.
        assertEquals(150, BattleState.ironStock(1));
        assertEquals(7, SlotIndex.supplyOf(2));
    }
}
