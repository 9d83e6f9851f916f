/*
 * Draws a map overlay and an always-visible thumbnail at x 188, each with a rectangle marking the
 * current camera view. The overlay is a framed large map, four times baseWidth by baseHeight,
 * split into a 3x3 grid. Static sizes come from the TrainingConfig dimensions, first in the static
 * initializer and again in loadStep step 0. The frame images and their sizes arrive in loadStep
 * step 10, and the constructor derives the map origin from those sizes, so it should run after
 * loading. show switches to mode 1 and pushes the panel onto the layout. In mode 1, handleKeys
 * turns a number key into a grid cell and moves the viewport and map menu there, and hide returns
 * to mode 0.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import actor.TrainingConfig;
import menu.MapMenu;
import menu.Menu;
import app.menu.SpriteCache;
import core.GameCanvas;
import core.Screen;

public final class MiniMap extends BasePanel
{
    /**
     * 0 hides the overlay and 1 shows it. The thumbnail is drawn in either mode.
     */
    private int mode;
    /**
     * Size of the large map area: four times baseWidth and baseHeight.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * One grid cell of the large map, a third of mapWidth. cellHeight does the same for mapHeight,
     * and paint uses both to place the cell labels.
     */
    private static int cellWidth;
    /**
     * Height of the camera rectangle on the large map, which is viewHeight at quarter scale.
     */
    private static int gridHeight;
    private static int cellHeight;
    private static Image topImage;
    private static Image leftImage;
    private static Image bottomImage;
    /**
     * Frame image sizes, set in loadStep step 10. A missing image leaves its sizes at their
     * previous value, which is 0 at first.
     */
    private static int topHeight;
    private static int leftHeight;
    private static int leftWidth;
    /**
     * Top-left corner of the large map inside the frame, set by the constructor.
     */
    private static int mapX;
    private static int mapY;
    private static int borderColor;
    private TrainingConfig viewport;
    /**
     * Top of the thumbnail, 50 pixels above the screen bottom. It is read from Screen.height when
     * the class initializes.
     */
    private static final int panelY;
    /**
     * Size of the camera rectangle on the thumbnail. frameWidth and frameHeight give the thumbnail
     * background size.
     */
    private static int thumbWidth;
    private static int thumbHeight;
    private static int frameWidth;
    private static int frameHeight;
    private static int stepIndex;
    /**
     * Cell chosen by the last key: 1 to 9 for a grid cell, 0 for key 0 or the right soft key, and
     * -1 for fire.
     */
    private int selectedCell;

    static {
        // The overlay places pan positions at a quarter (camX >> 2) and the thumbnail at a
        // sixteenth (camX >> 4); these sizes follow those scales.
        MiniMap.mapWidth = TrainingConfig.get().baseWidth << 2;
        MiniMap.mapHeight = TrainingConfig.get().baseHeight << 2;
        MiniMap.cellWidth = (TrainingConfig.get().baseWidth << 2) / 3;
        MiniMap.gridHeight = TrainingConfig.get().viewHeight >> 2;
        MiniMap.cellHeight = (TrainingConfig.get().baseHeight << 2) / 3;
        MiniMap.borderColor = 16763904;
        panelY = Screen.height - 50;
        // In the static initializer thumbHeight is a third of baseHeight. loadStep step 0 replaces
        // it with viewHeight >> 4.
        MiniMap.thumbWidth = TrainingConfig.get().baseWidth / 3;
        MiniMap.thumbHeight = TrainingConfig.get().baseHeight / 3;
        MiniMap.frameWidth = TrainingConfig.get().baseWidth;
        MiniMap.frameHeight = TrainingConfig.get().baseHeight;
        MiniMap.stepIndex = 0;
    }

    public MiniMap(final TrainingConfig viewport) {
        this.mode = 0;
        this.selectedCell = 0;
        this.viewport = viewport;
        this.panelLeft = 54;
        this.panelTop = Screen.height - 272;
        // leftWidth and topHeight are read here, so loadStep step 10 must already have run;
        // otherwise they are 0 and the map starts at the frame's corner. Example: leftWidth 10 and
        // topHeight 20 give mapX 64 and mapY equal to panelTop + 20.
        MiniMap.mapX = this.panelLeft + MiniMap.leftWidth;
        MiniMap.mapY = this.panelTop + MiniMap.topHeight;
    }

    /**
     * Restarts loadStep. The counter stays at 10 once loading ends.
     */
    public static void resetLoading() {
        MiniMap.stepIndex = 0;
    }

    // Loads resources one step per call; returns true once loading is complete.
    public static boolean loadStep() {
        // Only counts 0 and 10 do work, so loading finishes on the 11th call. Other calls just
        // advance the counter.
        switch (MiniMap.stepIndex) {
            case 0: {
                // Recomputes the sizes from the config as it stands at load time, after the static
                // initializer read it earlier.
                MiniMap.mapWidth = TrainingConfig.get().baseWidth << 2;
                MiniMap.mapHeight = TrainingConfig.get().baseHeight << 2;
                MiniMap.cellWidth = (TrainingConfig.get().baseWidth << 2) / 3;
                MiniMap.gridHeight = TrainingConfig.get().viewHeight >> 2;
                MiniMap.cellHeight = (TrainingConfig.get().baseHeight << 2) / 3;
                MiniMap.thumbWidth = TrainingConfig.get().baseWidth / 3;
                MiniMap.thumbHeight = TrainingConfig.get().viewHeight >> 4;
                MiniMap.frameWidth = TrainingConfig.get().baseWidth;
                MiniMap.frameHeight = TrainingConfig.get().baseHeight;
                break;
            }
            case 10: {
                MiniMap.topImage = ((SpriteCache)GameCanvas.state).get("mm_top");
                MiniMap.leftImage = ((SpriteCache)GameCanvas.state).get("mm_left");
                MiniMap.bottomImage = ((SpriteCache)GameCanvas.state).get("mm_btm");
                // A missing image leaves its size fields unchanged, and paint skips that image.
                if (MiniMap.topImage != null) {
                    MiniMap.topHeight = MiniMap.topImage.getHeight();
                }
                if (MiniMap.leftImage != null) {
                    MiniMap.leftHeight = MiniMap.leftImage.getHeight();
                    MiniMap.leftWidth = MiniMap.leftImage.getWidth();
                }
                return true;
            }
        }
        ++MiniMap.stepIndex;
        return false;
    }

    public final void update() {
        super.update();
    }

    // Keys 1-9 jump the viewport to the matching cell of the 3x3 grid; 0 or the right soft key closes the map.
    public final boolean handleKeys(final int keys) {
        boolean handled = false;
        // Keys act only in mode 1, and only when bit 0 of keys is set.
        switch (this.mode) {
            case 1: {
                // The chain stops at the first match, in this order. Pressing 5 sets both the fire
                // bit 16 and the key-5 bit 16384 in GameCanvas. Because the key-5 test comes
                // before the fire test, 5 picks cell 5 instead of closing.
                if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(512)) {
                    handled = true;
                    this.selectedCell = 0;
                    this.hide();
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    handled = true;
                    this.selectedCell = 0;
                    this.hide();
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(1024)) {
                    handled = true;
                    this.selectedCell = 1;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(2048)) {
                    handled = true;
                    this.selectedCell = 2;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(4096)) {
                    handled = true;
                    this.selectedCell = 3;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(8192)) {
                    handled = true;
                    this.selectedCell = 4;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(16384)) {
                    handled = true;
                    this.selectedCell = 5;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(32768)) {
                    handled = true;
                    this.selectedCell = 6;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(65536)) {
                    handled = true;
                    this.selectedCell = 7;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(131072)) {
                    handled = true;
                    this.selectedCell = 8;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(262144)) {
                    handled = true;
                    this.selectedCell = 9;
                }
                else if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(16) && Menu.queue.size() <= 0 && !Menu.current.busy) {
                    this.hide();
                    handled = true;
                    this.selectedCell = -1;
                }
                // Unmatched keys return false at once and leave selectedCell unchanged.
                if (!handled) {
                    return handled;
                }
                Screen.log("Minimap Selected Index: " + this.selectedCell);
                if (handled && this.selectedCell > 0) {
                    // Cell 1 is top-left and cell 9 bottom-right. Example: key 6 gives cell 5, so
                    // column 2 and row 1. The view then moves 2 * (baseWidth / 3) across and 1 *
                    // (baseHeight / 3) down, scaled by tileW and tileH.
                    final int cell = this.selectedCell - 1;
                    final int tileX = cell % 3 * (TrainingConfig.get().baseWidth / 3);
                    final int tileY = cell / 3 * (TrainingConfig.get().baseHeight / 3);
                    Menu.close();
                    this.viewport.scrollTo(tileX * TrainingConfig.tileW, tileY * TrainingConfig.tileH);
                    // The point passed is the cell's corner plus half the view size. For example,
                    // corner x 0 with viewWidth 240 gives 120.
                    this.viewport.centerOn(tileX * TrainingConfig.tileW + (this.viewport.viewWidth >> 1), tileY * TrainingConfig.tileH + (this.viewport.viewHeight >> 1));
                    // Subtracting the camera from the target gives the screen position for
                    // MapMenu. It is read after the two viewport calls above.
                    MapMenu.instance.moveTo(TrainingConfig.targetX - TrainingConfig.camX, TrainingConfig.targetY - TrainingConfig.camY);
                    MapMenu.setState((byte)2);
                    Screen.log("Setting viewport x: " + tileX * TrainingConfig.tileW + ",y: " + tileY * TrainingConfig.tileH);
                    // Cells 1 to 9 hide here. Key 0, the soft key and fire already hid inside the
                    // chain.
                    this.hide();
                    break;
                }
                break;
            }
        }
        // Returns false whenever mode is not 1.
        return handled;
    }

    public final void paint(final Graphics graphics) {
        // The frame is drawn only in mode 1; the thumbnail below is drawn in every mode.
        if (this.mode == 1) {
            if (MiniMap.topImage != null) {
                // The three frame images stack downward.
                graphics.drawImage(MiniMap.topImage, this.panelLeft, this.panelTop, Graphics.TOP | Graphics.LEFT);
            }
            if (MiniMap.leftImage != null) {
                graphics.drawImage(MiniMap.leftImage, this.panelLeft, this.panelTop + MiniMap.topHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (MiniMap.bottomImage != null) {
                graphics.drawImage(MiniMap.bottomImage, this.panelLeft, this.panelTop + MiniMap.topHeight + MiniMap.leftHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.mode == 1) {
            this.viewport.drawFrame(graphics, MiniMap.mapX, MiniMap.mapY, 4, TrainingConfig.tileH);
        }
        graphics.setColor(0);
        // Black background slightly larger than the thumbnail, so the thumbnail drawn at x 188
        // sits inside a dark border.
        graphics.fillRect(187, MiniMap.panelY - 1, MiniMap.frameWidth + 3, MiniMap.frameHeight + 2);
        this.viewport.drawThumb(graphics, 188, MiniMap.panelY);
        if (this.mode == 1) {
            graphics.setColor(6710886);
            for (int i = 1; i < 3; ++i) {
                // Multiplication binds before the shift, so each line is at i * baseWidth * 4 / 3.
                // With baseWidth 30, the lines fall 40 and 80 pixels past mapX.
                final int lineX = MiniMap.mapX + (i * TrainingConfig.get().baseWidth << 2) / 3;
                graphics.drawLine(lineX, this.panelTop + MiniMap.topHeight, lineX, this.panelTop + MiniMap.topHeight + MiniMap.leftHeight);
            }
            for (int j = 1; j < 3; ++j) {
                final int lineY = MiniMap.mapY + (j * TrainingConfig.get().baseHeight << 2) / 3;
                // Horizontal lines run from the map's left edge to the screen's right edge.
                graphics.drawLine(this.panelLeft + MiniMap.leftWidth, lineY, Screen.width, lineY);
            }
            for (int row = 0; row < 3; ++row) {
                for (int column = 0; column < 3; ++column) {
                    // Cells use the same 1 to 9 numbering as handleKeys, row by row from the
                    // top-left. Labels mm1 to mm9 are fetched from the cache on every paint.
                    final int cell = row * 3 + column + 1;
                    final int cellRight = MiniMap.mapX + (column + 1) * MiniMap.cellWidth;
                    final int cellBottom = MiniMap.mapY + (row + 1) * MiniMap.cellHeight;
                    // Each label is pinned to its cell's lower-right corner.
                    graphics.drawImage(((SpriteCache)GameCanvas.state).get("mm" + cell), cellRight, cellBottom, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            if (this.viewport != null) {
                // Clips to the map area plus a one-pixel margin, so the camera rectangle cannot
                // spill outside the frame.
                graphics.setClip(this.panelLeft + MiniMap.leftWidth - 1, this.panelTop + MiniMap.topHeight - 1, MiniMap.mapWidth + 3, MiniMap.mapHeight + 3);
                graphics.setColor(MiniMap.borderColor);
                // The camera position at quarter scale places the rectangle, and the -1 and +2
                // keep its outline just outside the area it marks. Example: camX 80 puts it 20
                // pixels right of the map's left edge.
                graphics.drawRect(this.panelLeft + MiniMap.leftWidth + (TrainingConfig.camX >> 2) - 1, this.panelTop + MiniMap.topHeight + (TrainingConfig.camY >> 2) - 1, MiniMap.cellWidth + 2, MiniMap.gridHeight + 2);
            }
        }
        if (this.viewport != null) {
            // The same placement on the thumbnail at one-sixteenth scale: camX 160 moves the
            // rectangle 10 pixels right of x 188.
            graphics.setClip(187, MiniMap.panelY - 1, MiniMap.frameWidth + 3, MiniMap.frameHeight + 3);
            graphics.setColor(MiniMap.borderColor);
            graphics.drawRect(188 + (TrainingConfig.camX >> 4) - 1, MiniMap.panelY + (TrainingConfig.camY >> 4) - 1, MiniMap.thumbWidth + 2, MiniMap.thumbHeight + 2);
            // Restores the full-screen clip after both camera rectangles. The clip set in the mode
            // 1 block is also undone only here.
            graphics.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    public final void onEvent(final InputEvent inputEvent) {
    }

    /**
     * Pushes only when this panel is not already the active one, so repeated show calls do not
     * stack it twice.
     */
    public final void show() {
        this.mode = 1;
        if (Layout.current() != null && Layout.current().activePanel != this) {
            Layout.current().push(this);
        }
    }

    public final void hide() {
        // Does nothing unless in mode 1, so calling hide twice pops the layout only once.
        switch (this.mode) {
            case 1: {
                this.mode = 0;
                this.viewport.setActive(false);
                Layout.current().pop();
                // Marks the config dirty once the overlay is gone.
                TrainingConfig.get().dirty = true;
                break;
            }
        }
    }

    /**
     * paint skips null frame images, so drawing still works after release. loadStep step 10
     * fetches the images again.
     */
    public static void releaseImages() {
        MiniMap.topImage = null;
        MiniMap.leftImage = null;
        MiniMap.bottomImage = null;
    }
}
