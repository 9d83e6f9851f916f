/*
 * Runs the game loop on its own thread and turns raw key events into bit masks for the rest of the
 * game. The constructor installs a SpriteCache as the shared GameState, records the full-screen
 * size in Screen and starts the thread. About every 40 ms, run lets the state switch and update
 * unless paused, repaints, and sleeps for the rest of the frame. keyPressed and keyReleased fill
 * keyDownMask and keyReleasedMask; GameState.switchState hands these to the current handler and
 * clears them, and isKeyDown and isKeyReleased test them. Play calls go through one shared
 * MessageLog and are skipped when soundOn is false, and stop ends the loop, after which the app
 * destroys itself.
 */
package core;

import app.menu.SpriteCache;
import core.log.MessageLog;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * The single state object driven by the loop. It is also cast to SpriteCache elsewhere to
     * reach images.
     */
    public static GameState state;
    /**
     * Gates playMusic and playSound only; stopSound and closeSound run regardless.
     */
    public static boolean soundOn;
    public static boolean started;
    /**
     * Target frame length in ms. 40 ms gives about 25 frames per second.
     */
    private long frameDelay;
    /**
     * The loop thread reads these flags each pass, while stop, pause and resume may set them from
     * another thread. volatile makes each change visible at once.
     */
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * Milliseconds counted toward the current one-second sample window.
     */
    private long accumulated;
    private long startTime;
    private long frameStart;
    /**
     * Frames counted in the current window. The count is copied to the averages when the window
     * fills.
     */
    private long frameCount;
    private long[] frameTimes;
    private static long averageFps;
    private long lastCount;
    private long spareTime;
    private long[] tickTimes;
    private static long averageUps;
    private static long sampleWindow;
    /**
     * Length of the frameTimes and tickTimes arrays.
     */
    private static int sampleCount;
    private long lastMark;
    /**
     * Milliseconds between the last two updates. It is 0 on the first update and on the first
     * update after resume.
     */
    public static int frameTime;
    private long lastRun;
    private boolean showPaint;
    private static long lastTick;
    private static long startMark;
    private static MessageLog sound;
    public static boolean musicPlaying;
    /**
     * Raw key codes checked for directions, fire and the soft keys, in addition to what
     * getGameAction reports.
     */
    private byte keyUp;
    private byte keyDown;
    private byte keyLeft;
    private byte keyRight;
    private byte keyFire;
    private byte keySoftLeft;
    private byte keySoftRight;
    /**
     * Bits of the most recent key press: 1, 2, 4, 8 and 16 for up, down, left, right and fire; 512
     * to 262144 for keys 0 to 9; 524288 for pound and 1048576 for star; 134217728 and 268435456
     * for the left and right soft keys.
     */
    public static int keyDownMask;
    /**
     * Same bit layout as keyDownMask, for the most recent release.
     */
    public static int keyReleasedMask;
    private static byte tileSize;

    static {
        GameCanvas.sampleWindow = 1000L;
        GameCanvas.sampleCount = 10;
        GameCanvas.startMark = 0L;
        GameCanvas.sound = MessageLog.create();
        GameCanvas.musicPlaying = false;
        GameCanvas.keyDownMask = 0;
        GameCanvas.keyReleasedMask = 0;
        GameCanvas.tileSize = 16;
    }

    public GameCanvas() {
        this.frameDelay = 40L;
        this.running = false;
        this.paused = false;
        this.accumulated = 0L;
        this.frameStart = 0L;
        this.frameCount = 0L;
        this.lastCount = 0L;
        this.spareTime = 0L;
        this.lastMark = 0L;
        this.lastRun = 0L;
        this.showPaint = true;
        this.keyUp = -1;
        this.keyDown = -2;
        this.keyLeft = -3;
        this.keyRight = -4;
        this.keyFire = -5;
        this.keySoftLeft = -6;
        this.keySoftRight = -7;
        (GameCanvas.state = new SpriteCache()).onUpdate();
        // Full-screen mode is set before the size is read, so getWidth and getHeight report the
        // full screen. The state's onUpdate has already run by now, before this constructor gave
        // Screen its size.
        this.setFullScreenMode(true);
        // Classes that read Screen.height when they initialize, such as MiniMap for panelY, see
        // these values only if they initialize after this point.
        Screen.width = this.getWidth();
        Screen.height = this.getHeight();
        Screen.centerX = Screen.width / 2;
        Screen.centerY = Screen.height / 2;
        this.frameTimes = new long[GameCanvas.sampleCount];
        this.tickTimes = new long[GameCanvas.sampleCount];
        for (int i = 0; i < GameCanvas.sampleCount; ++i) {
            this.frameTimes[i] = 0L;
            this.tickTimes[i] = 0L;
        }
        // The loop starts last, once the state and Screen are ready.
        new Thread(this).start();
    }

    public final void run() {
        long overrun = 0L;
        this.startTime = System.currentTimeMillis();
        long loopStart = this.startTime;
        this.running = true;
        while (this.running) {
            if (!this.paused) {
                // lastRun is 0 on the first pass and after resume, so frameTime is 0 then instead
                // of a huge gap.
                if (this.lastRun == 0L) {
                    this.lastRun = System.currentTimeMillis();
                }
                GameCanvas.frameTime = (int)(System.currentTimeMillis() - this.lastRun);
                this.lastRun = System.currentTimeMillis();
                GameCanvas.lastTick = System.currentTimeMillis();
                // Applies any pending state change, runs the update event and delivers the key
                // masks.
                GameCanvas.state.switchState();
            }
            // Repaint runs even while paused. serviceRepaints blocks until paint has finished, so
            // drawing never overlaps the next update.
            this.repaint();
            this.serviceRepaints();
            // Sleep for the rest of the frame, compensating for the previous oversleep.
            final long currentTimeMillis = System.currentTimeMillis();
            final long elapsed = currentTimeMillis - loopStart;
            // Example: with frameDelay 40, 25 ms of work and a previous oversleep of 3 ms, the
            // sleep is 12 ms. Waking after 15 ms sets overrun to 3 for the next frame.
            final long sleepTime = this.frameDelay - elapsed - overrun;
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ex) {}
                overrun = System.currentTimeMillis() - currentTimeMillis - sleepTime;
            }
            else {
                // An overlong frame skips the sleep and clears the carried overrun, so lateness is
                // not paid back later.
                overrun = 0L;
            }
            loopStart = System.currentTimeMillis();
            ++this.frameCount;
            this.accumulated += System.currentTimeMillis() - this.lastMark;
            this.lastMark = System.currentTimeMillis();
            // Once a window reaches 1000 ms, both averages take the number of frames counted in
            // it, which approximates frames per second.
            if (this.accumulated >= GameCanvas.sampleWindow) {
                GameCanvas.averageFps = this.frameCount;
                GameCanvas.averageUps = this.frameCount;
                this.frameCount = 0L;
                this.accumulated = 0L;
            }
        }
        // Reached only after stop(). The frame count logged is the partial window since the last
        // reset.
        Screen.log("Frame Count/Loss: " + this.frameCount + " / " + 0L);
        Screen.log("Average FPS: " + GameCanvas.averageFps);
        Screen.log("Average UPS: " + GameCanvas.averageUps);
        Screen.log("Time Spent: " + 0L + " secs");
        try {
            // destroyApp may refuse by throwing MIDletStateChangeException. That is ignored, and
            // notifyDestroyed runs anyway.
            MIDlet.instance.destroyApp(false);
        }
        catch (MIDletStateChangeException ex) {}
        MIDlet.instance.notifyDestroyed();
    }

    public final void paint(final Graphics graphics) {
        // Rendering is left to the current state; nothing is drawn when showPaint is false.
        if (this.showPaint) {
            GameCanvas.state.render(graphics);
        }
    }

    /**
     * Touch input is ignored.
     */
    protected final void pointerPressed(final int x, final int y) {
    }

    protected final void pointerReleased(final int x, final int y) {
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    public final void resume() {
        this.paused = false;
        this.lastRun = 0L;
    }

    /**
     * Pausing stops updates, hides the renderer and stops the sound. Resume lifts the flag and
     * restarts the frame time, so the pause is not counted as one long frame.
     */
    public final void pause() {
        this.paused = true;
        GameCanvas.state.hide();
        GameCanvas.sound.stop();
    }

    /**
     * Called by the platform when the canvas becomes visible, and forwarded to the current
     * renderer through the state.
     */
    protected final void showNotify() {
        GameCanvas.state.show();
    }

    /**
     * Called by the platform when the canvas leaves the display. Like pause, it hides the renderer
     * and stops sound, but it does not stop updates.
     */
    protected final void hideNotify() {
        GameCanvas.state.hide();
        GameCanvas.sound.stop();
    }

    /**
     * Records the time of a state change; GameState.switchState calls it.
     */
    public static final void markFrame() {
        GameCanvas.lastTick = System.currentTimeMillis();
    }

    public static void closeSound() {
        GameCanvas.musicPlaying = false;
        GameCanvas.sound.close();
    }

    /**
     * musicPlaying records whether the last thing started was music (true) or a sound effect
     * (false).
     */
    public static void playMusic(final String name, final int loops) {
        if (GameCanvas.soundOn) {
            GameCanvas.musicPlaying = true;
            GameCanvas.sound.play(name, loops);
        }
    }

    public static void playSound(final String name) {
        if (GameCanvas.soundOn) {
            GameCanvas.musicPlaying = false;
            GameCanvas.sound.play(name);
        }
    }

    public static void stopSound() {
        GameCanvas.sound.stop();
    }

    public static void logMessage(final String message) {
        GameCanvas.sound.log(message);
    }

    protected final void keyPressed(final int keyCode) {
        // The mask is cleared on each press, so it holds only the newest key; pressing a second
        // key drops the first. While paused it stays 0.
        GameCanvas.keyDownMask = 0;
        if (this.paused) {
            return;
        }
        switch (this.mapGameAction(keyCode)) {
            case Canvas.UP: {
                GameCanvas.keyDownMask |= 1;
                break;
            }
            case Canvas.DOWN: {
                GameCanvas.keyDownMask |= 2;
                break;
            }
            case Canvas.LEFT: {
                GameCanvas.keyDownMask |= 4;
                break;
            }
            case Canvas.RIGHT: {
                GameCanvas.keyDownMask |= 8;
                break;
            }
            case Canvas.FIRE: {
                GameCanvas.keyDownMask |= 16;
                break;
            }
        }
        // Number keys add their own bit on top of any direction bit. Key 5 gives FIRE (16) plus
        // 16384, for a mask of 16400.
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                GameCanvas.keyDownMask |= 1048576;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyDownMask |= 524288;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyDownMask |= 512;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyDownMask |= 1024;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyDownMask |= 2048;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.keyDownMask |= 4096;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.keyDownMask |= 8192;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.keyDownMask |= 16384;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyDownMask |= 32768;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyDownMask |= 65536;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyDownMask |= 131072;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyDownMask |= 262144;
                break;
            }
        }
        // Soft keys are matched by raw code; any other code adds nothing here.
        if (keyCode == this.keySoftLeft) {
            GameCanvas.keyDownMask |= 134217728;
        }
        else if (keyCode == this.keySoftRight) {
            GameCanvas.keyDownMask |= 268435456;
        }
    }

    protected final void keyReleased(final int keyCode) {
        // Same steps as keyPressed, filling keyReleasedMask instead.
        GameCanvas.keyReleasedMask = 0;
        if (this.paused) {
            return;
        }
        switch (this.mapGameAction(keyCode)) {
            case Canvas.UP: {
                GameCanvas.keyReleasedMask |= 1;
                break;
            }
            case Canvas.DOWN: {
                GameCanvas.keyReleasedMask |= 2;
                break;
            }
            case Canvas.LEFT: {
                GameCanvas.keyReleasedMask |= 4;
                break;
            }
            case Canvas.RIGHT: {
                GameCanvas.keyReleasedMask |= 8;
                break;
            }
            case Canvas.FIRE: {
                GameCanvas.keyReleasedMask |= 16;
                break;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                GameCanvas.keyReleasedMask |= 1048576;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyReleasedMask |= 524288;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyReleasedMask |= 512;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyReleasedMask |= 1024;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyReleasedMask |= 2048;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.keyReleasedMask |= 4096;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.keyReleasedMask |= 8192;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.keyReleasedMask |= 16384;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyReleasedMask |= 32768;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyReleasedMask |= 65536;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyReleasedMask |= 131072;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyReleasedMask |= 262144;
                break;
            }
        }
        if (keyCode == this.keySoftLeft) {
            GameCanvas.keyReleasedMask |= 134217728;
        }
        else if (keyCode == this.keySoftRight) {
            GameCanvas.keyReleasedMask |= 268435456;
        }
    }

    // Maps direction keys and the numeric keys 2/4/5/6/8 to game actions.
    private int mapGameAction(final int keyCode) {
        // getGameAction throws for codes with no game meaning. In that case 0 is used and only the
        // explicit checks below apply.
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        // The result is OR-ed with a Canvas action constant. For a key that getGameAction already
        // maps to the same action, the OR leaves the value unchanged.
        if (keyCode == this.keyUp || keyCode == Canvas.KEY_NUM2) {
            gameAction |= Canvas.UP;
        }
        else if (keyCode == this.keyDown || keyCode == Canvas.KEY_NUM8) {
            gameAction |= Canvas.DOWN;
        }
        else if (keyCode == this.keyLeft || keyCode == Canvas.KEY_NUM4) {
            gameAction |= Canvas.LEFT;
        }
        else if (keyCode == this.keyRight || keyCode == Canvas.KEY_NUM6) {
            gameAction |= Canvas.RIGHT;
        }
        else if (keyCode == this.keyFire || keyCode == Canvas.KEY_NUM5) {
            gameAction |= Canvas.FIRE;
        }
        // Codes 21 and 22 that map to fire are turned into no action.
        if (gameAction == Canvas.FIRE) {
            switch (keyCode) {
                case 21:
                case 22: {
                    gameAction &= ~Canvas.FIRE;
                    break;
                }
            }
        }
        return gameAction;
    }

    public static boolean isKeyDown(final int mask) {
        // No bit above 28 is used, so the sign bit never appears and > 0 means some bit of mask is
        // set.
        return (GameCanvas.keyDownMask & mask) > 0;
    }

    public static boolean isKeyReleased(final int mask) {
        // Same test as isKeyDown, applied to the release mask.
        return (GameCanvas.keyReleasedMask & mask) > 0;
    }

    /**
     * The loop finishes its current pass before exiting, so one more update and paint can run.
     */
    public final void stop() {
        this.running = false;
    }
}
