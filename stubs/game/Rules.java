package game;

import actor.ActorTable;
import actor.BattleState;
import app.menu.World;
import script.runtime.core.data.VariableTable;

/**
 * Stand-in for the battle's own rules (README, stand-ins), which are not in this source. It keeps
 * two: a living unit walks to its order target at WALK px a second, and a side whose victory timer
 * is on ((3, 11) or (3, 12) >> 16 == 1) wins at the timer's end ((3, 15) or (3, 16)), which sets
 * (3, 20).
 */
public final class Rules {
    private static final int WALK = 32;

    public static void step(final int ms) {
        final int distance = Math.max(1, ms * Rules.WALK / 1000);
        for (int id = 0; id < World.units.size(); ++id) {
            if (ActorTable.isValid(id)) {
                Rules.walk(id, 16777216, distance);
                Rules.walk(id, 16777217, distance);
            }
        }
        final VariableTable variables = BattleState.getInstance().getVariables();
        for (int side = 1; side <= 2; ++side) {
            if (variables.getInt(3, 20) == 0 && variables.getInt(3, 10 + side) >> 16 == 1 && BattleState.now() >= variables.getInt(3, 14 + side)) {
                variables.setInt(3, 20, side);
            }
        }
    }

    // Moves one coordinate toward the order target, which is two columns on.
    private static void walk(final int id, final int column, final int distance) {
        final int at = ActorTable.get(id, column);
        final int to = ActorTable.get(id, column + 2);
        if (at != to) {
            ActorTable.set(id, column, (short) (at < to ? Math.min(to, at + distance) : Math.max(to, at - distance)));
        }
    }
}
