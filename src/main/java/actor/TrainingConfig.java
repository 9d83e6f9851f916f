package actor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Screen;
import level.Level;

/**
 * The map and its view: terrain, base and strip positions read from the map file, the camera over
 * the map, and the tiles of the view that need drawing again. Terrain kinds are drawn as flat
 * colours.
 */
public final class TrainingConfig {
    public static final int tileW = 16;
    public static final int tileH = 16;
    // The camera, the view's top left in map pixels.
    public static int camX;
    public static int camY;
    // The focus, in map pixels.
    public static int targetX;
    public static int targetY;
    private static final TrainingConfig instance = new TrainingConfig();
    private static final int[] colors = { 0x3a7d2c, 0x8b6b3d, 0x2f5fa8, 0x6e6e6e, 0xb89b5e, 0x4a4a52 };
    // Map size in tiles.
    public int baseWidth;
    public int baseHeight;
    // The map view in pixels: the screen above the bottom panel.
    public int viewWidth;
    public int viewHeight;
    // Draw the whole view again.
    public boolean dirty;
    public int[] costs;
    public int[] barX;
    public int[] barY;
    public int barWidth;
    public int barHeight;
    public String statusIconA;
    public String statusIconB;
    public String statusIconC;
    public String statusIconD;
    public int[] stripX;
    public int[] stripY;
    public int[] baseX;
    public int[] baseY;
    private byte[] terrain;
    private boolean[] dirtyTiles;
    private Image thumb;
    private Image frame;
    // An overlay covers the view, which is then not drawn.
    private boolean active;
    private int[] markX;
    private int[] markY;
    private boolean[] marked;

    public static TrainingConfig get() {
        return TrainingConfig.instance;
    }

    /**
     * Reads the size, row, base, strip, bars, icons and unit lines of a map file, and puts the view
     * on side 1's base.
     */
    public final void load(final byte[] map) {
        final Vector lines = Level.lines(map);
        final Vector bases = new Vector();
        final Vector strips = new Vector();
        int row = 0;
        int units = 0;
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            if ("size".equals(line[0])) {
                this.baseWidth = Integer.parseInt(line[1]);
                this.baseHeight = Integer.parseInt(line[2]);
                this.terrain = new byte[this.baseWidth * this.baseHeight];
            }
            else if ("row".equals(line[0])) {
                for (int x = 0; x < this.baseWidth; ++x) {
                    this.terrain[row * this.baseWidth + x] = (byte) (line[1].charAt(x) - '0');
                }
                ++row;
            }
            else if ("base".equals(line[0])) {
                bases.addElement(line);
            }
            else if ("strip".equals(line[0])) {
                strips.addElement(line);
            }
            else if ("bars".equals(line[0])) {
                this.barWidth = Integer.parseInt(line[1]);
                this.barHeight = Integer.parseInt(line[2]);
            }
            else if ("icons".equals(line[0])) {
                this.statusIconA = line[1];
                this.statusIconB = line[2];
                this.statusIconC = line[3];
                this.statusIconD = line[4];
            }
            else if ("unit".equals(line[0])) {
                ++units;
            }
        }
        this.baseX = new int[bases.size()];
        this.baseY = new int[bases.size()];
        for (int i = 0; i < bases.size(); ++i) {
            final String[] line = (String[]) bases.elementAt(i);
            this.baseX[i] = Integer.parseInt(line[2]);
            this.baseY[i] = Integer.parseInt(line[3]);
        }
        final int count = strips.size();
        this.stripX = new int[count];
        this.stripY = new int[count];
        this.costs = new int[count];
        this.barX = new int[count];
        this.barY = new int[count];
        for (int i = 0; i < count; ++i) {
            final String[] line = (String[]) strips.elementAt(i);
            this.stripX[i] = Integer.parseInt(line[4]);
            this.stripY[i] = Integer.parseInt(line[5]);
            this.costs[i] = Integer.parseInt(line[6]);
            this.barX[i] = Integer.parseInt(line[7]);
            this.barY[i] = Integer.parseInt(line[8]);
        }
        this.markX = new int[units];
        this.markY = new int[units];
        this.marked = new boolean[units];
        this.dirtyTiles = new boolean[this.baseWidth * this.baseHeight];
        this.viewWidth = Screen.width;
        this.viewHeight = Screen.height - 80;
        this.thumb = this.render(1);
        this.frame = this.render(4);
        this.active = false;
        this.centerOn(this.baseX[0], this.baseY[0]);
    }

    // The terrain at size px a tile.
    private Image render(final int size) {
        final Image image = Image.createImage(this.baseWidth * size, this.baseHeight * size);
        final Graphics graphics = image.getGraphics();
        for (int i = 0; i < this.terrain.length; ++i) {
            graphics.setColor(TrainingConfig.colors[this.terrain[i]]);
            graphics.fillRect(i % this.baseWidth * size, i / this.baseWidth * size, size, size);
        }
        return image;
    }

    // Marks the tiles from (l, t) to (r, b), both included, for drawing again.
    public final void dirtyRegion(final int l, final int t, final int r, final int b) {
        for (int y = Math.max(t, 0); y <= b && y < this.baseHeight; ++y) {
            for (int x = Math.max(l, 0); x <= r && x < this.baseWidth; ++x) {
                this.dirtyTiles[y * this.baseWidth + x] = true;
            }
        }
    }

    /**
     * Whether the map area from (l, t) to (r, b), in pixels, shows in the uncovered view, so that
     * drawing it again is due.
     */
    public final boolean clipRegion(final int l, final int t, final int r, final int b, final int side) {
        return !this.active && r >= TrainingConfig.camX && l < TrainingConfig.camX + this.viewWidth && b >= TrainingConfig.camY && t < TrainingConfig.camY + this.viewHeight;
    }

    /**
     * Whether the map point is out of the uncovered view, so that no drawing is due for it.
     */
    public final boolean inView(final int x, final int y, final int side) {
        return !this.clipRegion(x, y, x, y, side);
    }

    // Moves the camera, kept inside the map, and draws the whole view again.
    public final void scrollTo(final int x, final int y) {
        TrainingConfig.camX = Math.max(0, Math.min(x, this.baseWidth * TrainingConfig.tileW - this.viewWidth));
        TrainingConfig.camY = Math.max(0, Math.min(y, this.baseHeight * TrainingConfig.tileH - this.viewHeight));
        this.dirty = true;
    }

    // Sets the focus and centres the view on it as far as the map allows.
    public final void centerOn(final int x, final int y) {
        TrainingConfig.targetX = x;
        TrainingConfig.targetY = y;
        this.scrollTo(x - (this.viewWidth >> 1), y - (this.viewHeight >> 1));
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Draws the tiles marked since the last call, or the whole view when dirty is set. Nothing is
     * drawn while an overlay covers the view.
     */
    public final void drawMap(final Graphics graphics) {
        if (this.active) {
            return;
        }
        final int left = TrainingConfig.camX / TrainingConfig.tileW;
        final int top = TrainingConfig.camY / TrainingConfig.tileH;
        for (int y = top; y <= top + this.viewHeight / TrainingConfig.tileH && y < this.baseHeight; ++y) {
            for (int x = left; x <= left + this.viewWidth / TrainingConfig.tileW && x < this.baseWidth; ++x) {
                final int i = y * this.baseWidth + x;
                if (this.dirty || this.dirtyTiles[i]) {
                    graphics.setColor(TrainingConfig.colors[this.terrain[i]]);
                    graphics.fillRect(x * TrainingConfig.tileW - TrainingConfig.camX, y * TrainingConfig.tileH - TrainingConfig.camY, TrainingConfig.tileW, TrainingConfig.tileH);
                }
            }
        }
        for (int i = 0; i < this.dirtyTiles.length; ++i) {
            this.dirtyTiles[i] = false;
        }
        this.dirty = false;
    }

    /**
     * The whole map at 1/scale of its pixels with the units' marks; the minimap overlay draws it.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int scale, final int tile) {
        graphics.drawImage(this.frame, x, y, 20);
        this.drawMarks(graphics, x, y, scale, 2);
    }

    // The map at one pixel a tile with the units' marks.
    public final void drawThumb(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.thumb, x, y, 20);
        this.drawMarks(graphics, x, y, TrainingConfig.tileW, 1);
    }

    private void drawMarks(final Graphics graphics, final int x, final int y, final int scale, final int size) {
        for (int i = 0; i < this.marked.length; ++i) {
            if (this.marked[i]) {
                graphics.setColor(ActorTable.get(i, 16777220) == 1 ? 0xff4444 : 0x11ff88);
                graphics.fillRect(x + this.markX[i] / scale, y + this.markY[i] / scale, size, size);
            }
        }
    }

    // Shows or hides the unit's mark.
    public final void setOccupied(final int id, final boolean shown) {
        if (id < this.marked.length) {
            this.marked[id] = shown;
        }
    }

    // Puts the unit's mark where the unit stands, and shows it.
    public final void refreshSlot(final int id) {
        if (id < this.marked.length) {
            this.markX[id] = ActorTable.get(id, 16777216);
            this.markY[id] = ActorTable.get(id, 16777217);
            this.marked[id] = true;
        }
    }

    public final void removeSlot(final int id) {
        this.setOccupied(id, false);
    }
}
