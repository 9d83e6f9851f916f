package app.menu;

import java.util.Vector;

/**
 * One campaign of /res/campaign/index.txt and its missions, in file order.
 */
public final class Campaign {
    public String name;
    public int index;
    public boolean unlocked;
    public int missionCount;
    public Vector missions = new Vector();

    public Campaign(final MenuScreen2 menu) {
    }
}
