package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import actor.TrainingConfig;
import menu.MapMenu;
import menu.Menu;
import app.menu.SpriteCache;
import core.GameCanvas;
import core.Screen;

/**
 * Draws a map thumbnail at x 188, panelY every frame. In mode 1 it also draws a full overlay split
 * into a 3x3 grid that the digit keys jump between.
 */
public final class MiniMap extends BasePanel
{
    private int mode;
    private static int mapWidth;
    private static int mapHeight;
    private static int cellWidth;
    private static int gridHeight;
    private static int cellHeight;
    private static Image topImage;
    private static Image leftImage;
    private static Image bottomImage;
    private static int topHeight;
    private static int leftHeight;
    private static int leftWidth;
    private static int mapX;
    private static int mapY;
    private static int borderColor;
    private TrainingConfig viewport;
    private static final int panelY;
    private static int thumbWidth;
    private static int thumbHeight;
    private static int frameWidth;
    private static int frameHeight;
    private static int stepIndex;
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
        MiniMap.thumbWidth = TrainingConfig.get().baseWidth / 3;
        MiniMap.thumbHeight = TrainingConfig.get().baseHeight / 3;
        MiniMap.frameWidth = 1 * TrainingConfig.get().baseWidth;
        MiniMap.frameHeight = 1 * TrainingConfig.get().baseHeight;
        MiniMap.stepIndex = 0;
    }

    public MiniMap(final TrainingConfig viewport) {
        this.mode = 0;
        this.selectedCell = 0;
        this.viewport = viewport;
        this.panelLeft = 54;
        this.panelTop = Screen.height - 272;
        // leftWidth and topHeight come from loadStep step 10, so a MiniMap built before then
        // places the map at the panel corner.
        MiniMap.mapX = this.panelLeft + MiniMap.leftWidth;
        MiniMap.mapY = this.panelTop + MiniMap.topHeight;
    }

    public static void resetLoading() {
        MiniMap.stepIndex = 0;
    }

    // Loads resources one step per call; returns true once loading is complete.
    public static boolean loadStep() {
        // Each call advances one step, and only steps 0 and 10 do work, so loading finishes on the
        // 11th call.
        switch (MiniMap.stepIndex) {
            case 0: {
                // Recomputed from the current TrainingConfig values; the static block read them at
                // class load.
                MiniMap.mapWidth = TrainingConfig.get().baseWidth << 2;
                MiniMap.mapHeight = TrainingConfig.get().baseHeight << 2;
                MiniMap.cellWidth = (TrainingConfig.get().baseWidth << 2) / 3;
                MiniMap.gridHeight = TrainingConfig.get().viewHeight >> 2;
                MiniMap.cellHeight = (TrainingConfig.get().baseHeight << 2) / 3;
                MiniMap.thumbWidth = TrainingConfig.get().baseWidth / 3;
                MiniMap.thumbHeight = TrainingConfig.get().viewHeight >> 4;
                MiniMap.frameWidth = 1 * TrainingConfig.get().baseWidth;
                MiniMap.frameHeight = 1 * TrainingConfig.get().baseHeight;
                break;
            }
            case 10: {
                MiniMap.topImage = ((SpriteCache)GameCanvas.state).get("mm_top");
                MiniMap.leftImage = ((SpriteCache)GameCanvas.state).get("mm_left");
                MiniMap.bottomImage = ((SpriteCache)GameCanvas.state).get("mm_btm");
                // A missing image leaves its sizes at their previous values, 0 at first.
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
    public final boolean handleKeys(final int n) {
        boolean b = false;
        // Keys act only in mode 1, and only when bit 0 of n is set.
        switch (this.mode) {
            case 1: {
                // The chain stops at the first match. Key 0 or the right soft key closes with cell
                // 0, keys 1-9 pick cells 1-9, and fire closes with -1 only while no menu is queued
                // or busy.
                if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(512)) {
                    b = true;
                    this.selectedCell = 0;
                    this.hide();
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    b = true;
                    this.selectedCell = 0;
                    this.hide();
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(1024)) {
                    b = true;
                    this.selectedCell = 1;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(2048)) {
                    b = true;
                    this.selectedCell = 2;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(4096)) {
                    b = true;
                    this.selectedCell = 3;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(8192)) {
                    b = true;
                    this.selectedCell = 4;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(16384)) {
                    b = true;
                    this.selectedCell = 5;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(32768)) {
                    b = true;
                    this.selectedCell = 6;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(65536)) {
                    b = true;
                    this.selectedCell = 7;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(131072)) {
                    b = true;
                    this.selectedCell = 8;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(262144)) {
                    b = true;
                    this.selectedCell = 9;
                }
                else if ((n & 0x1) == 0x1 && GameCanvas.isKeyDown(16) && Menu.queue.size() <= 0 && !Menu.current.busy) {
                    this.hide();
                    b = true;
                    this.selectedCell = -1;
                }
                if (!b) {
                    return b;
                }
                Screen.log(String.valueOf(new StringBuffer().append("Minimap Selected Index: ").append(this.selectedCell)));
                if (b && this.selectedCell > 0) {
                    // Cell 1 is top-left and cell 9 bottom-right. Example: key 6 gives n2 = 5, so
                    // column 2 and row 1. The view then moves 2 * (baseWidth / 3) across and 1 *
                    // (baseHeight / 3) down, scaled by tileW and tileH.
                    final int n2 = this.selectedCell - 1;
                    final int n3 = n2 % 3 * (TrainingConfig.get().baseWidth / 3);
                    final int n4 = n2 / 3 * (TrainingConfig.get().baseHeight / 3);
                    Menu.close();
                    this.viewport.scrollTo(n3 * TrainingConfig.tileW, n4 * TrainingConfig.tileH);
                    // The centre is the scrolled corner plus half the view size.
                    this.viewport.centerOn(n3 * TrainingConfig.tileW + (this.viewport.viewWidth >> 1), n4 * TrainingConfig.tileH + (this.viewport.viewHeight >> 1));
                    MapMenu.instance.moveTo(TrainingConfig.targetX - TrainingConfig.camX, TrainingConfig.targetY - TrainingConfig.camY);
                    MapMenu.setState((byte)2);
                    Screen.log(String.valueOf(new StringBuffer().append("Setting viewport x: ").append(n3 * TrainingConfig.tileW).append(",y: ").append(n4 * TrainingConfig.tileH)));
                    // After a jump, the overlay closes.
                    this.hide();
                    break;
                }
                break;
            }
        }
        return b;
    }

    public final void paint(final Graphics graphics) {
        if (this.mode == 1) {
            if (MiniMap.topImage != null) {
                // Anchor 20 is TOP|LEFT; the three frame images stack downward.
                graphics.drawImage(MiniMap.topImage, this.panelLeft, this.panelTop, 20);
            }
            if (MiniMap.leftImage != null) {
                graphics.drawImage(MiniMap.leftImage, this.panelLeft, this.panelTop + MiniMap.topHeight, 20);
            }
            if (MiniMap.bottomImage != null) {
                graphics.drawImage(MiniMap.bottomImage, this.panelLeft, this.panelTop + MiniMap.topHeight + MiniMap.leftHeight, 20);
            }
        }
        if (this.mode == 1) {
            this.viewport.drawFrame(graphics, MiniMap.mapX, MiniMap.mapY, 4, TrainingConfig.tileH);
        }
        graphics.setColor(0);
        // Black backing extends one pixel left of and above the thumbnail, and is drawn in every
        // mode.
        graphics.fillRect(187, MiniMap.panelY - 1, MiniMap.frameWidth + 3, MiniMap.frameHeight + 2);
        this.viewport.drawThumb(graphics, 188, MiniMap.panelY);
        if (this.mode == 1) {
            graphics.setColor(6710886);
            for (int i = 1; i < 3; ++i) {
                // Multiplying before dividing puts each line at an exact third. For example,
                // baseWidth 50 puts the lines at 200 / 3 = 66 and 400 / 3 = 133 past mapX.
                final int n = MiniMap.mapX + (i * TrainingConfig.get().baseWidth << 2) / 3;
                graphics.drawLine(n, this.panelTop + MiniMap.topHeight, n, this.panelTop + MiniMap.topHeight + MiniMap.leftHeight);
            }
            for (int j = 1; j < 3; ++j) {
                final int n2 = MiniMap.mapY + (j * TrainingConfig.get().baseHeight << 2) / 3;
                graphics.drawLine(this.panelLeft + MiniMap.leftWidth, n2, Screen.width, n2);
            }
            for (int b = 0; b < 3; ++b) {
                for (int b2 = 0; b2 < 3; ++b2) {
                    // Numbering matches handleKeys: row * 3 + column + 1, so image mm1 is
                    // top-left.
                    final int n3 = b * 3 + b2 + 1;
                    final int n4 = MiniMap.mapX + (b2 + 1) * MiniMap.cellWidth;
                    final int n5 = MiniMap.mapY + (b + 1) * MiniMap.cellHeight;
                    // Anchor 40 is BOTTOM|RIGHT, pinning each label to its cell's lower-right
                    // corner.
                    graphics.drawImage(((SpriteCache)GameCanvas.state).get(String.valueOf(new StringBuffer().append("mm").append(n3))), n4, n5, 40);
                }
            }
            if (this.viewport != null) {
                // Clips the view rectangle to the map area, leaving room for its 1-pixel border.
                graphics.setClip(this.panelLeft + MiniMap.leftWidth - 1, this.panelTop + MiniMap.topHeight - 1, MiniMap.mapWidth + 3, MiniMap.mapHeight + 3);
                graphics.setColor(MiniMap.borderColor);
                // The rectangle sits at a quarter of the pan position and is a third of the map
                // wide.
                graphics.drawRect(this.panelLeft + MiniMap.leftWidth + (TrainingConfig.camX >> 2) - 1, this.panelTop + MiniMap.topHeight + (TrainingConfig.camY >> 2) - 1, MiniMap.cellWidth + 2, MiniMap.gridHeight + 2);
            }
        }
        if (this.viewport != null) {
            graphics.setClip(187, MiniMap.panelY - 1, MiniMap.frameWidth + 3, MiniMap.frameHeight + 3);
            graphics.setColor(MiniMap.borderColor);
            // Same marker on the thumbnail, at a sixteenth of the pan position.
            graphics.drawRect(188 + (TrainingConfig.camX >> 4) - 1, MiniMap.panelY + (TrainingConfig.camY >> 4) - 1, MiniMap.thumbWidth + 2, MiniMap.thumbHeight + 2);
            graphics.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    public final void onEvent(final InputEvent inputEvent) {
    }

    public final void show() {
        this.mode = 1;
        // The panel is not pushed again when it is already the active one.
        if (Layout.current() != null && Layout.current().activePanel != this) {
            Layout.current().push(this);
        }
    }

    public final void hide() {
        // Acts only from mode 1, so repeated calls change nothing.
        switch (this.mode) {
            case 1: {
                this.mode = 0;
                this.viewport.setActive(false);
                Layout.current().pop();
                TrainingConfig.get().dirty = true;
                break;
            }
        }
    }

    /**
     * Draw skips null images, so the frame stays hidden until loadStep step 10 runs again. The
     * stored sizes keep their values.
     */
    public static void releaseImages() {
        MiniMap.topImage = null;
        MiniMap.leftImage = null;
        MiniMap.bottomImage = null;
    }
}
