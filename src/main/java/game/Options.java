package game;

/**
 * The options record's third flag, kept as read and written.
 */
public final class Options {
    public static boolean vibration;
}
