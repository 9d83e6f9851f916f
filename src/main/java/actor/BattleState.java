package actor;

import game.Scene;
import level.Level;
import logic.SlotIndex;
import script.runtime.core.data.VariableTable;

/**
 * The battle's data, read through the level's variables: strings (0, 0) opponent name and (0, 1)
 * player name; (1, 3) and (1, 4) the sides' factions; (1, 19) the clock in seconds; table 2 the
 * economy, by side; (3, 20) the winning side; table 5 the training queues (SlotIndex).
 */
public final class BattleState {
    public static String mapName;
    // -1 until picked.
    public static byte faction1 = -1;
    public static byte faction2 = -1;
    public static String playerName;
    // The side in an online game; -1 offline.
    public static int localSide = -1;
    public static String hint;
    public static String opponentId;
    public static boolean alertLeft;
    public static boolean alertRight;
    private static final BattleState instance = new BattleState();

    public static BattleState getInstance() {
        return BattleState.instance;
    }

    public final VariableTable getVariables() {
        return Level.getInstance().variables;
    }

    public final Scene getWorld() {
        return Level.getInstance().game;
    }

    private static VariableTable variables() {
        return Level.getInstance().variables;
    }

    public static int getPlayerSide() {
        return Level.getInstance().side;
    }

    public static int getFaction(final int side) {
        return BattleState.variables().getInt(1, 2 + side);
    }

    public static String getSideName(final int side) {
        return BattleState.variables().getString(0, side == BattleState.getPlayerSide() ? 1 : 0);
    }

    // The winning side, 0 while the battle goes on.
    public static int getResultType() {
        return BattleState.variables().getInt(3, 20);
    }

    public static int now() {
        return BattleState.variables().getInt(1, 19);
    }

    public static int ironStock(final int side) {
        return BattleState.variables().getInt(2, side);
    }

    public static int ironIncome(final int side) {
        return BattleState.variables().getInt(2, 2 + side);
    }

    public static int steamStock(final int side) {
        return BattleState.variables().getInt(2, 4 + side);
    }

    public static int steamIncome(final int side) {
        return BattleState.variables().getInt(2, 6 + side);
    }

    public static int supplyCap() {
        return BattleState.variables().getInt(2, 11);
    }

    // The slots in use, counted from the first.
    public static byte queueLength(final int side) {
        final int[] table = BattleState.variables().table(5);
        byte length = 0;
        while (length < 6 && table[SlotIndex.of(side, length)] > 0) {
            ++length;
        }
        return length;
    }

    // The faction of side n; 0 for anything that is no side.
    public static int unitCode(final int n) {
        return (n == 1 || n == 2) ? BattleState.getFaction(n) : 0;
    }

    public static int altUnitCode(final int n) {
        return BattleState.unitCode(n);
    }

    // Unit ids below this belong to side 1.
    public static int unitCount() {
        return ActorTable.sideOneCount;
    }

    public static int currentUnit() {
        return BattleState.getPlayerSide();
    }

    /**
     * The faction of the given side; while the level has not set it, the one picked in the menus.
     */
    public static int sideOf(final int side) {
        final int faction = BattleState.getFaction(side);
        if (faction > 0) {
            return faction;
        }
        return side == 1 ? BattleState.faction1 : BattleState.faction2;
    }

    // The faction of the side's opponent.
    public static int otherSide(final int side) {
        return BattleState.sideOf(3 - side);
    }

    // The name of the side's opponent; until the level names it, the one the menus gave.
    public static String unitName(final int side) {
        final String name = BattleState.getSideName(3 - side);
        return name != null ? name : BattleState.playerName;
    }

    /**
     * Drops the finished battle's variables.
     */
    public static void reset() {
        Level.getInstance().variables = new VariableTable();
        BattleState.alertLeft = false;
        BattleState.alertRight = false;
    }
}
