package game;

import app.menu.World;
import level.Level;

/**
 * The battle scene and its computer opponent.
 */
public final class Scene {
    public Opponent opponent = new Opponent();

    /**
     * Ends the battle scene and empties the World's lists.
     */
    public static void reset() {
        Level.state = 0;
        World.units.removeAllElements();
        World.props.removeAllElements();
        World.pending.removeAllElements();
        for (int i = 0; i < World.lanes.length; ++i) {
            World.lanes[i].removeAllElements();
        }
    }
}
