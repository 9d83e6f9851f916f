package app.menu;

/**
 * The online session. This game plays offline only, so it stays in mode 0 and is never busy.
 */
public final class Session {
    public static int mode = 0;
    public static boolean busy = false;
}
