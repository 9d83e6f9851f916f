package app.hud;

import javax.microedition.lcdui.Graphics;

/**
 * A HUD panel of the battle screen. The static fields are shared by all panels.
 */
public abstract class BasePanel {
    // The loading step HudPanel.preloadStep is at.
    public static int loadStep;
    public static int barTopY;
    public static int barBottomY;
    // Health colours from red to green, one for each quarter.
    public static int[] healthColors = { 0xff2020, 0xff9020, 0xe0e020, 0x20e040 };
    public int panelLeft;
    public int panelTop;
    // Milliseconds since the previous update.
    public long deltaTime;
    private long lastUpdate;

    public void update() {
        final long now = System.currentTimeMillis();
        this.deltaTime = this.lastUpdate == 0L ? 0L : now - this.lastUpdate;
        this.lastUpdate = now;
    }

    public abstract void paint(Graphics graphics);

    // Draws the panel wholly on the next paint.
    public void reset() {
    }

    public void releaseSprites() {
    }

    // Returns whether the panel used the keys.
    public boolean handleKeys(final int keys) {
        return false;
    }
}
