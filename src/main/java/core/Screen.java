package core;

/**
 * The canvas size, set by GameCanvas once full-screen mode is on, and the debug output.
 */
public final class Screen {
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    // Top of the canvas; full-screen mode leaves no title area above it.
    public static int top;
    private static final Screen output = new Screen();

    public static Screen instance() {
        return Screen.output;
    }

    public static void log(final String s) {
        System.out.println(s);
    }

    public final void flush() {
        System.out.flush();
    }
}
