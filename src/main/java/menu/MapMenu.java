package menu;

import javax.microedition.lcdui.Graphics;

import actor.TrainingConfig;

/**
 * The map cursor: a tile-sized frame at a screen position in the map view. The view follows it when
 * it comes near an edge.
 */
public final class MapMenu extends Menu {
    public static MapMenu instance;
    // 2 while the cursor shows.
    public static byte state;
    public int x;
    public int y;

    public MapMenu() {
        MapMenu.instance = this;
        Menu.current = this;
        MapMenu.state = 2;
    }

    public static void setState(final byte state) {
        MapMenu.state = state;
    }

    // Puts the cursor's centre at the screen position, drawing the map under its old place again.
    public final void moveTo(final int x, final int y) {
        this.markDirty();
        this.x = x;
        this.y = y;
    }

    /**
     * Moves the cursor one tile; within a tile of the view's edge the view scrolls instead, while
     * the map goes on.
     */
    public final void step(final int dx, final int dy) {
        final TrainingConfig map = TrainingConfig.get();
        final int x = this.x + dx * TrainingConfig.tileW;
        final int y = this.y + dy * TrainingConfig.tileH;
        final int camX = TrainingConfig.camX;
        final int camY = TrainingConfig.camY;
        // Only the edge the cursor moves towards scrolls the view.
        if (dx < 0 && x < TrainingConfig.tileW || dx > 0 && x > map.viewWidth - TrainingConfig.tileW || dy < 0 && y < TrainingConfig.tileH || dy > 0 && y > map.viewHeight - TrainingConfig.tileH) {
            map.scrollTo(camX + dx * TrainingConfig.tileW, camY + dy * TrainingConfig.tileH);
        }
        if (camX == TrainingConfig.camX && camY == TrainingConfig.camY && x >= 0 && x < map.viewWidth && y >= 0 && y < map.viewHeight) {
            this.moveTo(x, y);
        }
    }

    private void markDirty() {
        final int left = (TrainingConfig.camX + this.x) / TrainingConfig.tileW;
        final int top = (TrainingConfig.camY + this.y) / TrainingConfig.tileH;
        TrainingConfig.get().dirtyRegion(left - 1, top - 1, left + 1, top + 1);
    }

    public final void paint(final Graphics graphics) {
        if (MapMenu.state == 2) {
            graphics.setColor(0xffff00);
            graphics.drawRect(this.x - 8, this.y - 8, TrainingConfig.tileW, TrainingConfig.tileH);
        }
    }
}
