package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The application: shows the GameCanvas, whose loop runs the game.
 */
public final class MIDlet extends javax.microedition.midlet.MIDlet {
    public static MIDlet instance;
    public static GameCanvas canvas;

    public MIDlet() {
        MIDlet.instance = this;
    }

    protected final void startApp() {
        // The host calls startApp again when it resumes a paused MIDlet.
        if (MIDlet.canvas == null) {
            MIDlet.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(MIDlet.canvas);
        }
        else {
            MIDlet.canvas.resume();
        }
    }

    protected final void pauseApp() {
        MIDlet.canvas.pause();
    }

    protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        MIDlet.canvas.stop();
    }

    /**
     * Ends the canvas loop; the loop thread then destroys the MIDlet.
     */
    public static void exit() {
        MIDlet.canvas.stop();
    }
}
