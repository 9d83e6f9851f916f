package app.menu;

import java.util.Vector;

import app.hud.HudPanel;

/**
 * The battle's actors: units by unit id, buildings by building id, the own units and the control
 * groups 1 to 9.
 */
public final class World {
    public static Vector units = new Vector();
    public static Vector props = new Vector();
    public static Vector pending = new Vector();
    public static Vector[] lanes = new Vector[10];

    static {
        for (int i = 0; i < World.lanes.length; ++i) {
            World.lanes[i] = new Vector();
        }
    }

    /**
     * Called after a unit has left the lists; the HUD stops showing it.
     */
    public static void refresh() {
        if (HudPanel.instance() != null) {
            HudPanel.instance().reset();
        }
    }
}
