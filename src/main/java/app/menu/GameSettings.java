package app.menu;

/**
 * What kind of game is running: mode 0 none, 1 tutorial, 2 campaign.
 */
public final class GameSettings {
    public static int mode;
    public static boolean resetMap;
    // Set by the battle screen when the battle ends.
    public static boolean victory;
}
