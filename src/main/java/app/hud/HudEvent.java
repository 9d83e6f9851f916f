package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.menu.SpriteCache;
import core.GameCanvas;

/**
 * One row of the event area: icon ico<icon> and label image e<label> on a coloured band, 18 px
 * high. It slides up to its place; an event of type 2 ends after its duration.
 */
public final class HudEvent {
    public static final short TYPE = 2;
    public int type;
    public int x;
    public int y;
    // Where the sliding stops.
    public int endY;
    // Still sliding.
    public boolean stacked;
    public long shownAt;
    private int icon;
    private int label;
    private int duration;
    private int color;

    public HudEvent(final int type, final int icon, final int label, final int duration, final int color) {
        this.reset(type, icon, label, duration, color);
    }

    public final void reset(final int type, final int icon, final int label, final int duration, final int color) {
        this.type = type;
        this.icon = icon;
        this.label = label;
        this.duration = duration;
        this.color = color;
        this.stacked = false;
    }

    // Starts at y and stays there until reposition.
    public final void setTop(final int y) {
        this.y = y;
        this.endY = y;
        this.stacked = false;
    }

    // One row up, to make room for the row below.
    public final void reposition() {
        this.endY -= 18;
        this.stacked = true;
    }

    public final void update() {
        if (this.y > this.endY) {
            this.y = Math.max(this.endY, this.y - 3);
        }
        this.stacked = this.y > this.endY;
    }

    public final boolean isDone() {
        return System.currentTimeMillis() - this.shownAt >= this.duration;
    }

    public final void draw(final Graphics graphics) {
        graphics.setColor(this.color);
        graphics.fillRect(this.x, this.y, 67, 18);
        final SpriteCache cache = (SpriteCache) GameCanvas.state;
        final Image icon = cache.get("ico" + this.icon);
        if (icon != null) {
            graphics.drawImage(icon, this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);
        }
        final Image label = cache.get("e" + this.label);
        if (label != null) {
            graphics.drawImage(label, this.x + 19, this.y + 3, Graphics.TOP | Graphics.LEFT);
        }
    }
}
