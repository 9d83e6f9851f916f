package app.menu;

import java.util.Vector;

/**
 * The #splash entries of /res/config.txt, each a String[] of its comma-separated fields.
 */
public final class Splash {
    public static Vector entries = new Vector();
}
