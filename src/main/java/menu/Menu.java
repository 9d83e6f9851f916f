package menu;

import java.util.Vector;

/**
 * What takes the battle keys: the map cursor, or a menu opened over it. Menus waiting to open are
 * queued.
 */
public class Menu {
    public static Vector queue = new Vector();
    public static Menu current;
    public boolean busy;

    // Back to the map cursor.
    public static void close() {
        Menu.queue.removeAllElements();
        Menu.current = MapMenu.instance;
    }
}
