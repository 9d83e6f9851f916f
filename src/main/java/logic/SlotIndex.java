package logic;

import actor.BattleState;

/**
 * Where the training queues and the supply live in the level's variables. Table 5 holds six slots
 * of five entries for each side (count, item id, start, end, state), side 1 first.
 */
public final class SlotIndex {
    // The first entry of a side's queue slot.
    public static int of(final int side, final int slot) {
        return (side - 1) * 30 + slot * 5;
    }

    public static int supplyOf(final int side) {
        return BattleState.getInstance().getVariables().getInt(2, 8 + side);
    }

    // The side's base is training: its first slot holds items and runs (state 1).
    public static boolean hasSlot(final int side) {
        final int[] table = BattleState.getInstance().getVariables().table(5);
        final int index = SlotIndex.of(side, 0);
        return table[index] > 0 && table[index + 4] == 1;
    }

    // Unit ids are below 256; 256 + n names building n.
    public static boolean isUnitSlot(final int id) {
        return id >= 0 && id < 256;
    }
}
