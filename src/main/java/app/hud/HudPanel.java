/*
 * Draws the battle HUD: a bottom panel with the selected actor's portrait, health bar and stats, a
 * grid of selected units or a training queue, and a top bar with resource counts and up to two
 * side timers. Layout values are static; the static initializer derives some from Screen.height,
 * and preloadStep fills the rest from sprite sizes over many calls, so preloading must finish
 * before the first paint. The selection calls set stage, pendingMode and dirty flags. update
 * animates the control-group number and replaces a selection that has gone, and paint redraws only
 * the regions whose flags are set before clearing them.
 */
package app.hud;

import java.util.Vector;

import actor.Actor;
import actor.BattleState;
import actor.ResourceKeys;
import actor.TrainingConfig;
import actor.UnitStats;
import app.menu.SpriteCache;
import logic.SlotIndex;
import core.GameCanvas;
import core.Screen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits update, reset, paint and releaseSprites hooks from BasePanel and shares its static
 * loadStep, barTopY, barBottomY and healthColors; deltaTime read in update is a BasePanel field.
 */
public final class HudPanel extends BasePanel {

    /**
     * Picks what the detail area shows; 0, set by clear, leaves the area blank after it is
     * cleared.
     */
    private int stage = 0;
    /**
     * Top edge of the detail area, Screen.height - 53; the detail clear rectangle is 53 px high
     * from here, so it reaches the screen bottom.
     */
    private static int panelTop;
    private static int btmCHeight;
    /**
     * Set in preloadStep to panelTop minus the btm_C height, so the centre frame piece ends
     * exactly at the top of the detail area.
     */
    private static int btmY;
    /**
     * Width of the btm_R2 piece; the detail clear stops at its left edge so the right frame is not
     * painted over.
     */
    private static int btmR2Width;
    private static int rightBarHeight;
    private static int bottomBarHeight;
    /**
     * Screen.height - 59; the left-column frame pieces, the portrait box and the group-number
     * column are placed from this row.
     */
    private static int leftColY;
    /**
     * Vertical position of the control-group number strip, measured from Screen.height - 80;
     * selectGroup starts it at 45 and update lowers it to 33.
     */
    private int slideOffset;
    /**
     * Control group whose number is shown; 0 shows no number, and group n uses cell n - 1 of the
     * ctrlgrp_num strip.
     */
    private static int groupIndex = 0;
    private boolean slideActive;
    /**
     * Duration of the number slide in ms: update moves at 12000 / 300 = 40 px per second, and the
     * 12 px from 45 to 33 take 300 ms.
     */
    private long slideInterval = 300L;
    private static int titleY;
    private static int iconY;
    private static int iconRowY;
    private static int iconRow2Y;
    private static int textRowY;
    /**
     * Spacing in px between the top-bar fields; the bar width and every field x in preloadStep
     * depend on it.
     */
    private static int gap;
    private static int topLWidth;
    private static int steamX;
    private static int ironX;
    private static int popX;
    private static int topBarWidth;
    private static int topRX;
    private static int statsRowY;
    /**
     * preloadStep case 60 sets this to true before it is tested, so the population-only branches
     * there and in paint run only if something else clears it.
     */
    private static boolean showTop;
    private static int queueY;
    private static int upgradeY;
    private static int trainY;
    /**
     * Actor shown in the portrait and detail area; null when nothing is selected.
     */
    private Actor selected;
    /**
     * Vector of Actor for the list view; may be null.
     */
    private Vector unitList;
    /**
     * Set by reset; the next paint draws the static frame pieces and every region, then clears it.
     */
    private boolean firstDraw = true;
    /**
     * Portrait box and health bar need redrawing; paint clears it after both.
     */
    private boolean dirtyInfo = true;
    /**
     * Detail area must be cleared and redrawn; set each frame while stage is 2.
     */
    private boolean dirtyDetail = true;
    private boolean dirtyTraining = true;
    private boolean dirtyQueue = true;
    /**
     * Copy of the player's 30 entries of variable table 5, compared on each stage 3 paint;
     * resetTraining writes -1 into entry 0 so a table holding any other value there counts as
     * changed.
     */
    private int[] lastStats = new int[30];
    /**
     * Start, end and time of the last in-progress redraw of queue slot 0; a difference in any of
     * them marks the queue dirty.
     */
    private int trainStart;
    private int trainEnd;
    private int trainNow;
    /**
     * Last seen state word of queue slot 0, at offset 4 of that slot.
     */
    private int lastState = 0;
    /**
     * Percent last drawn on the health bar; the bar is repainted only when this differs.
     */
    private int lastPercent = 0;
    /**
     * How the current selection was made: 1 a list, 2 a control group, 3 a single actor, 0 none.
     * update uses it to choose what replaces a selection that has gone.
     */
    private static int pendingMode = 0;
    /**
     * Shared scratch percent, written by the upgrade bar in paint and by drawQueue.
     */
    private static int upgradeValue = 0;

    static {
        // Runs at class load, so Screen.height must already be set before HudPanel is first
        // used. The "- 80 +" offsets measure from a line 80 px above the screen bottom, so titleY
        // is screenHeight - 54.
        HudPanel.panelTop = Screen.height - 53;
        HudPanel.leftColY = Screen.height - 59;
        HudPanel.titleY = Screen.height - 80 + 26;
        // iconY is used as an x coordinate for the stats icons; paint sets it again on each stage
        // 1 draw.
        HudPanel.iconY = 76;
        HudPanel.iconRowY = Screen.height - 80 + 43;
        // Labels sit 2 px below the icon row and numbers 10 px below it.
        HudPanel.iconRow2Y = HudPanel.iconRowY + 2;
        HudPanel.textRowY = HudPanel.iconRowY + 10;
        HudPanel.gap = 15;
        HudPanel.statsRowY = 5;
        HudPanel.showTop = true;
        // The queue strip starts at Screen.height - 45, the upgrade bar 10 px lower, and the row
        // of queued items at Screen.height - 25.
        HudPanel.queueY = Screen.height - 80 + 35;
        HudPanel.upgradeY = HudPanel.queueY + 10;
        HudPanel.trainY = Screen.height - 80 + 55;
    }

    public HudPanel() {
        // reset raises every redraw flag so the first paint draws the whole panel.
        this.reset();
    }

    // The HUD panel of the battle in play, or null.
    public static HudPanel instance() {
        return Layout.current() == null ? null : Layout.current().hud;
    }

    /**
     * Loads HUD sprites in chunks chosen by BasePanel.loadStep. Each call does at most one case
     * and, unless it hits case 60, increments loadStep and returns false. From loadStep 0 it
     * therefore takes 61 calls to return true, and later calls keep repeating case 60.
     */
    public static boolean preloadStep() {
        switch (BasePanel.loadStep) {
            case 0: {
                // A fresh load starts with no selection mode pending.
                HudPanel.pendingMode = 0;
                ((SpriteCache) GameCanvas.state).get("btm_L1");
                ((SpriteCache) GameCanvas.state).get("btm_R1");
                ((SpriteCache) GameCanvas.state).get("btm_L2_T");
                ((SpriteCache) GameCanvas.state).get("btm_L2_L");
                ((SpriteCache) GameCanvas.state).get("btm_L2_R");
                ((SpriteCache) GameCanvas.state).get("btm_R2");
                ((SpriteCache) GameCanvas.state).get("btm_C");
                ((SpriteCache) GameCanvas.state).get("ctrlgrp_num");
                // The right frame width and centre frame height are read here, so later layout
                // depends on these sprites loading.
                HudPanel.btmR2Width = ((SpriteCache) GameCanvas.state).get("btm_R2").getWidth();
                HudPanel.btmCHeight = ((SpriteCache) GameCanvas.state).get("btm_C").getHeight();
                // btmY depends on panelTop from the static initializer and btm_C height just read.
                HudPanel.btmY = HudPanel.panelTop - HudPanel.btmCHeight;
                // Both bar heights take the btm_R2 height, and the shared bar rows in BasePanel
                // sit that far above the screen bottom.
                HudPanel.bottomBarHeight = (HudPanel.rightBarHeight = ((SpriteCache) GameCanvas.state).get("btm_R2").getHeight());
                BasePanel.barTopY = Screen.height - HudPanel.bottomBarHeight;
                BasePanel.barBottomY = Screen.height - HudPanel.bottomBarHeight;
                break;
            }
            case 10: {
                ((SpriteCache) GameCanvas.state).get("top_L");
                ((SpriteCache) GameCanvas.state).get("top_R");
                // top_L is drawn this many px left of the first field, so it ends where the bar
                // begins.
                HudPanel.topLWidth = ((SpriteCache) GameCanvas.state).get("top_L").getWidth();
                ((SpriteCache) GameCanvas.state).get("top_R").getWidth();
                ((SpriteCache) GameCanvas.state).get("pop");
                ((SpriteCache) GameCanvas.state).get("steam");
                ((SpriteCache) GameCanvas.state).get("iron");
                HudPanel.gap = 15;
                break;
            }
            case 20: {
                // Loads the ten sprites mm0 to mm9.
                for (int i = 0; i < 10; ++i) {
                    ((SpriteCache) GameCanvas.state).get("mm" + i);
                }
                ((SpriteCache) GameCanvas.state).get("icon_dmg");
                ((SpriteCache) GameCanvas.state).get("icon_shield");
                break;
            }
            case 30: {
                ((SpriteCache) GameCanvas.state).get("f_green");
                ((SpriteCache) GameCanvas.state).get("f_orange");
                ((SpriteCache) GameCanvas.state).get("f_white");
                ((SpriteCache) GameCanvas.state).get("top_timer");
                ((SpriteCache) GameCanvas.state).get("top_fac1");
                ((SpriteCache) GameCanvas.state).get("top_fac2");
                break;
            }
            case 40: {
                ((SpriteCache) GameCanvas.state).get("emptyq");
                ((SpriteCache) GameCanvas.state).get("t_charging");
                ((SpriteCache) GameCanvas.state).get("t_training");
                ((SpriteCache) GameCanvas.state).get("t_upgrading");
                ((SpriteCache) GameCanvas.state).get("f_att");
                ((SpriteCache) GameCanvas.state).get("f_def");
                ((SpriteCache) GameCanvas.state).get("f_iron");
                ((SpriteCache) GameCanvas.state).get("f_steam");
                ((SpriteCache) GameCanvas.state).get("f_lvl");
                ((SpriteCache) GameCanvas.state).get("dia_arrow");
                break;
            }
            case 50: {
                // Each font strip loaded in case 30 is cut into per-glyph images and then
                // released, so afterwards only keys such as f_green7 or f_whiteplus exist.
                HudPanel.loadSpriteSheet("f_green");
                HudPanel.loadSpriteSheet("f_orange");
                HudPanel.loadSpriteSheet("f_white");
                break;
            }
            case 60: {
                HudPanel.showTop = true;
                if (HudPanel.showTop) {
                    // 115 is 45 + 45 + 25, the widths reserved for iron, steam and population.
                    // With gap 15 the bar is 169 px. On a 240 px screen ironX = 120 - 84 = 36,
                    // steamX = 96, popX = 156 and topRX = 205.
                    HudPanel.topBarWidth = 115 + 3 * HudPanel.gap + 9;
                    HudPanel.ironX = (Screen.width >> 1) - (HudPanel.topBarWidth >> 1);
                    HudPanel.steamX = HudPanel.ironX + 45 + HudPanel.gap;
                    HudPanel.popX = HudPanel.steamX + 45 + HudPanel.gap;
                    HudPanel.topRX = HudPanel.popX + 25 + HudPanel.gap + 9;
                } else {
                    // Population only: 25 + 15 + 9 = 49 px, centred the same way.
                    HudPanel.topBarWidth = 25 + HudPanel.gap + 9;
                    HudPanel.popX = (Screen.width >> 1) - (HudPanel.topBarWidth >> 1);
                    HudPanel.topRX = HudPanel.popX + 25 + HudPanel.gap + 9;
                }
                return true;
            }
        }
        ++BasePanel.loadStep;
        return false;
    }

    /**
     * Marks portrait and detail dirty but leaves stage and pendingMode unchanged.
     */
    private void setSelected(final Actor selected) {
        this.selected = selected;
        this.dirtyInfo = true;
        this.dirtyDetail = true;
    }

    /**
     * Single-actor view; pendingMode 3 makes update clear the selection, not pick a substitute,
     * once the actor's state becomes 64 or it is null.
     */
    public final void select(final Actor selected) {
        this.setSelected(selected);
        this.resetSlide();
        HudPanel.pendingMode = 3;
        this.stage = 1;
    }

    /**
     * groupIndex 0 hides the number, and slideActive makes the next paint redraw the left column
     * piece, which paints over any old number.
     */
    private void resetSlide() {
        HudPanel.groupIndex = 0;
        this.slideActive = true;
    }

    public final Actor getSelected() {
        return this.selected;
    }

    /**
     * The first element is selected even if it is not active; update moves the selection to the
     * first active one later. A null or empty list leaves the previous selection in place.
     */
    final void setList(final Vector unitList, final boolean fromGroup) {
        this.unitList = unitList;
        if (unitList != null && unitList.size() > 0) {
            this.setSelected((Actor) unitList.elementAt(0));
        }
        this.stage = 2;
        this.dirtyDetail = true;
        // A group choice keeps the groupIndex and slide that selectGroup just set; a plain list
        // clears them.
        if (fromGroup) {
            HudPanel.pendingMode = 2;
        } else {
            this.resetSlide();
            HudPanel.pendingMode = 1;
        }
    }

    /**
     * Returns to stage 0 with no selection, and reset raises every redraw flag.
     */
    final void clear() {
        this.selected = null;
        this.unitList = null;
        HudPanel.groupIndex = 0;
        this.stage = 0;
        this.reset();
    }

    /**
     * index is both the array index and the displayed number, so group 0 shows no number. The
     * strip starts at offset 45 and update slides it to 33.
     */
    final void selectGroup(final int index, final Vector[] groups) {
        HudPanel.groupIndex = index;
        this.slideActive = true;
        this.slideOffset = 45;
        this.setList(groups[index], true);
    }

    // Cuts a strip of 4x5 glyphs into one cached image per digit and sign.
    private static void loadSpriteSheet(final String keyPrefix) {
        final Image image;
        if ((image = ((SpriteCache) GameCanvas.state).get(keyPrefix)) != null) {
            // Cell i sits at x 4 * i: cells 0 to 9 are digits, 10 is plus, 11 is minus. Drawing
            // the sheet at -(i << 2) into a 4x5 image copies just that cell.
            for (int i = 0; i < 12; ++i) {
                // Each glyph is a new mutable 4x5 image; drawing the sheet into it at a negative x
                // keeps only one cell.
                final Image glyph = Image.createImage(4, 5);
                glyph.getGraphics().drawImage(image, -(i << 2), 0, Graphics.TOP | Graphics.LEFT);
                if (i < 10) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + i, glyph);
                } else if (i == 10) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "plus", glyph);
                } else if (i == 11) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "minus", glyph);
                }
            }
            // The comparison is by reference and matches the literal passed from preloadStep; cell
            // 12, at x 48, becomes the slash used between supply and cap.
            if (keyPrefix == "f_green") {
                final Image slash = Image.createImage(4, 5);
                slash.getGraphics().drawImage(image, -48, 0, Graphics.TOP | Graphics.LEFT);
                ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "slash", slash);
            }
        }
        ((SpriteCache) GameCanvas.state).release(keyPrefix);
    }

    /**
     * Advances the group-number slide, then handles a selection that is null or in state 64.
     */
    public final void update() {
        super.update();
        if (this.slideActive) {
            // speed is 40 px per second for the default interval. The integer step 40 * deltaTime
            // / 1000 is 4 px for a 100 ms frame and 0 for frames under 25 ms.
            final int speed = (int) (12000L / this.slideInterval);
            this.slideOffset -= speed * (int) this.deltaTime / 1000;
            // Clamping at 33 stops the slide; with the strip at 33 and the clip starting at 29,
            // the number sits inside its 16 px window.
            if (this.slideOffset < 33) {
                this.slideOffset = 33;
                this.slideActive = false;
            }
        }
        // State 64 is treated like no selection here and in paint.
        if (this.selected == null || this.selected.state == 64) {
            switch (HudPanel.pendingMode) {
                case 2:
                case 1: {
                    // Nothing left to fall back to: clear the selection and the group number.
                    if (this.unitList == null || this.unitList.size() <= 0) {
                        this.setSelected(null);
                        HudPanel.pendingMode = 0;
                        this.resetSlide();
                        break;
                    }
                    // Counts active actors but stops at the second, since only zero, one or more
                    // than one matters.
                    int aliveCount = 0;
                    Actor first = null;
                    for (int i = 0; i < this.unitList.size(); ++i) {
                        final Actor actor;
                        if ((actor = (Actor) this.unitList.elementAt(i)).active) {
                            ++aliveCount;
                            if (aliveCount == 1) {
                                first = actor;
                            }
                            if (aliveCount > 1) {
                                break;
                            }
                        }
                    }
                    // Several still active: keep the list view and show the first active one.
                    if (aliveCount > 1) {
                        this.setSelected(first);
                        break;
                    }
                    // Exactly one active: switch to the single view through select unless the
                    // training queue is showing, in which case only the selected actor changes.
                    if (aliveCount == 1) {
                        if (this.stage != 3) {
                            this.select(first);
                            break;
                        }
                        this.setSelected(first);
                        break;
                    } else {
                        // None active: drop the selection and the mode.
                        this.setSelected(null);
                        HudPanel.pendingMode = 0;
                        this.resetSlide();
                        break;
                    }
                }
                case 3: {
                    // A single selection that has gone is cleared; stage stays 1, so stage 1
                    // drawing draws nothing once the detail area is cleared.
                    this.setSelected(null);
                    HudPanel.pendingMode = 0;
                    break;
                }
            }
        }
        // The list view redraws every frame so its health bars follow the actors.
        if (this.stage == 2) {
            this.dirtyDetail = true;
        }
    }

    @Override
    public final void paint(Graphics g) {
        // firstDraw is cleared only after stage drawing, so every region below also draws in full
        // on this paint.
        if (this.firstDraw) {
            // Frame pieces are drawn only on the first paint after reset.
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_C"), 64, HudPanel.btmY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_R2"), Screen.width, Screen.height, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_R"), 56, HudPanel.leftColY + 5, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_B"), 15, HudPanel.leftColY + 48, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_T"), 15, HudPanel.leftColY, Graphics.LEFT | Graphics.TOP);
        }
        if (this.firstDraw || this.dirtyInfo) {
            // The 41x43 portrait box is blanked first; the avatar is drawn only for a selected,
            // active unit whose state is not 64.
            g.setColor(0);
            g.fillRect(15, HudPanel.leftColY + 5, 41, 43);
            Image avatar;
            if (this.selected != null && this.selected.state != 64 && this.selected.selected && this.selected.isUnit && (avatar = this.selected.getAvatar()) != null) {
                g.drawImage(avatar, 16, Screen.height - 80 + 28, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (this.selected != null) {
            if (!this.selected.isStrip()) {
                final int percent = progressPercent(this.selected);
                // The health bar is repainted only when the percent changes or on the first paint.
                // Strip buildings get a blank bar.
                if (percent != this.lastPercent || this.firstDraw) {
                    g.setColor(0);
                    g.fillRect(16, Screen.height - 80 + 71, 40, 4);
                    this.lastPercent = percent;
                    // Health bar is 40 px wide and 4 px high. For example, 30 of 120 health gives
                    // 25 percent, colour index 1 and a 10 px bar.
                    final int color = colorForPercent(percent);
                    final int width = scaledWidth(percent, 40, 0);
                    g.setColor(color);
                    g.fillRect(16, Screen.height - 80 + 71, width, 4);
                }
            } else {
                g.setColor(0);
                g.fillRect(16, Screen.height - 80 + 71, 40, 4);
            }
        } else if (this.dirtyInfo) {
            // With no selection, the bar is blanked once when the info region is dirty.
            g.setColor(0);
            g.fillRect(16, Screen.height - 80 + 71, 40, 4);
        }
        // Cleared only after both the portrait and the bar, which share this flag.
        this.dirtyInfo = false;
        // The left column piece is redrawn every frame while sliding, covering the previous
        // frame's number.
        if (this.firstDraw || this.slideActive) {
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_L"), 0, HudPanel.leftColY, Graphics.LEFT | Graphics.TOP);
            if (HudPanel.groupIndex > 0) {
                // The clip is a 5x16 window. The strip x is 4 - (groupIndex - 1) * 5, so for group
                // 3 it is -6 and cell 2 lands on x 4 to 8. The strip starts at offset 45, just
                // below the window bottom at 29 + 16, and rises into it.
                g.setClip(4, Screen.height - 80 + 29, 5, 16);
                g.drawImage(((SpriteCache) GameCanvas.state).get("ctrlgrp_num"), -(HudPanel.groupIndex - 1) * 5 + 4, Screen.height - 80 + this.slideOffset, Graphics.LEFT | Graphics.TOP);
                // Restores the full-screen clip for the rest of the paint.
                g.setClip(0, 0, Screen.width, Screen.height);
            }
        }
        if (this.dirtyDetail) {
            g.setColor(0);
            // Clears the space between x 64 and the right frame, 53 px tall from panelTop.
            g.fillRect(64, HudPanel.panelTop, Screen.width - HudPanel.btmR2Width - 64, 53);
        }
        // stage 1: single unit, 2: unit list, 3: training queue
        switch (this.stage) {
            default:
                break;
            case 1: {
                if (this.dirtyDetail) {
                    // A non-strip actor's name colour follows getSpriteVariant, 1 giving one
                    // colour and anything else another. A strip actor's colour comes from stat 2:
                    // 2 or 6, 3 or 7, or anything else.
                    if (this.selected != null && this.selected.getName() != null) {
                        if (!this.selected.isStrip()) {
                            if (this.selected.getSpriteVariant(this.selected.id) == 1) {
                                g.setColor(16729156);
                            } else {
                                g.setColor(1179528);
                            }
                        } else {
                            final short status;
                            if ((status = UnitStats.stat(this.selected.id, 2)) == 2 || status == 6) {
                                g.setColor(16729156);
                            } else if (status == 3 || status == 7) {
                                g.setColor(1179528);
                            } else {
                                g.setColor(16777215);
                            }
                        }
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        // The name is centred on the screen at titleY in the small system font.
                        g.drawString(this.selected.getName(), Screen.width >> 1, HudPanel.titleY, Graphics.TOP | Graphics.HCENTER);
                    }
                    // Stats are drawn only for an actor that is still flagged selected and not in
                    // state 64.
                    if (this.selected != null && this.selected.state != 64 && this.selected.selected) {
                        final boolean isUnit = this.selected.isUnit;
                        // iconY is static and set again on each paint. It starts at 76 and moves
                        // to 121 when the unit block takes the first place.
                        HudPanel.iconY = 76;
                        // A unit puts the damage icon at x 76 and moves the next block to x 121;
                        // other actors start that block at 76.
                        if (isUnit) {
                            g.drawImage(((SpriteCache) GameCanvas.state).get("icon_dmg"), 76, HudPanel.iconRowY, Graphics.LEFT | Graphics.TOP);
                            // A value below 0 skips the label and number but keeps the icon.
                            if (this.selected.getAttack() > -1) {
                                g.drawImage(((SpriteCache) GameCanvas.state).get("f_att"), 94, HudPanel.iconRow2Y, Graphics.LEFT | Graphics.TOP);
                                this.drawNumber(g, this.selected.getAttack(), 94, HudPanel.textRowY, "f_green");
                            }
                            HudPanel.iconY = 121;
                        }
                        if (!this.selected.isStrip()) {
                            g.drawImage(((SpriteCache) GameCanvas.state).get("icon_shield"), HudPanel.iconY, HudPanel.iconRowY, Graphics.LEFT | Graphics.TOP);
                            if (this.selected.getDefence() > -1) {
                                // Label and number start 18 px right of the shield icon.
                                final int defenceX = HudPanel.iconY + 16 + 2;
                                g.drawImage(((SpriteCache) GameCanvas.state).get("f_def"), defenceX, HudPanel.iconRow2Y, Graphics.LEFT | Graphics.TOP);
                                this.drawNumber(g, this.selected.getDefence(), defenceX, HudPanel.textRowY, "f_green");
                            }
                        } else if (this.selected.isUpgrading()) {
                            final Image upgradeIcon;
                            if ((upgradeIcon = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "16")) != null) {
                                g.drawImage(upgradeIcon, 67, HudPanel.upgradeY, Graphics.LEFT | Graphics.TOP);
                            }
                            HudPanel.upgradeValue = UnitStats.stat(this.selected.id, 6);
                            g.setColor(5592405);
                            g.fillRect(87, HudPanel.upgradeY + 8 + 2, 80, 4);
                            g.drawImage(((SpriteCache) GameCanvas.state).get("t_upgrading"), 87, HudPanel.upgradeY + 8, Graphics.LEFT | Graphics.BOTTOM);
                            g.setColor(5609983);
                            final int fill = HudPanel.upgradeValue * 80 / 100;
                            g.fillRect(87, HudPanel.upgradeY + 8 + 2, fill, 4);
                        } else {
                            Image resourceIcon = null;
                            Image label = null;
                            String glyphs = null;
                            // Stat 1 picks the resource: 11 sets the steam icon, label and orange
                            // glyphs, 12 the iron ones. These three stay null for any other value.
                            switch (UnitStats.stat(this.selected.id, 1)) {
                                case 11: {
                                    resourceIcon = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "7");
                                    label = ((SpriteCache) GameCanvas.state).get("f_steam");
                                    glyphs = "f_orange";
                                    break;
                                }
                                case 12: {
                                    resourceIcon = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "6");
                                    label = ((SpriteCache) GameCanvas.state).get("f_iron");
                                    glyphs = "f_white";
                                    break;
                                }
                            }
                            // costs is indexed from id 2, so id must be at least 2 here.
                            final int cost = TrainingConfig.get().costs[this.selected.id - 2];
                            g.drawImage(resourceIcon, HudPanel.iconY, HudPanel.iconRowY, Graphics.LEFT | Graphics.TOP);
                            final int labelX = HudPanel.iconY + 16 + 2;
                            g.drawImage(label, labelX, HudPanel.iconRow2Y, Graphics.LEFT | Graphics.TOP);
                            // Sign glyph 5 px right of the label, digits 5 px further. A cost of
                            // -3 draws the minus glyph and then 3.
                            int valueX = labelX + 5;
                            g.drawImage(((SpriteCache) GameCanvas.state).get(glyphs + ((cost >= 0) ? "plus" : "minus")), valueX, HudPanel.textRowY, Graphics.LEFT | Graphics.TOP);
                            valueX += 5;
                            this.drawNumber(g, Math.abs(cost), valueX, HudPanel.textRowY, glyphs);
                            // Level block at fixed x 126 and 144; stat 7 is shown plus one, so a
                            // stored 0 reads as level 1.
                            g.drawImage(((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "16"), 126, HudPanel.iconRowY, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(((SpriteCache) GameCanvas.state).get("f_lvl"), 144, HudPanel.iconRow2Y, Graphics.LEFT | Graphics.TOP);
                            this.drawNumber(g, UnitStats.stat(this.selected.id, 7) + 1, 144, HudPanel.textRowY, "f_white");
                        }
                    }
                }
                break;
            }
            case 2: {
                if (this.dirtyDetail) {
                    // Only the first ten entries are considered, and only active ones are drawn.
                    drawList(g, this.unitList);
                }
                break;
            }
            case 3: {
                // updateTraining runs before the check so its flags decide whether drawQueue runs
                // at all.
                this.updateTraining();
                if (this.dirtyDetail || this.dirtyTraining || this.dirtyQueue) {
                    this.drawQueue(g);
                }
                break;
            }
        }
        // Cleared after the stage drawing, which also reads firstDraw and dirtyDetail.
        if (this.firstDraw) {
            this.firstDraw = false;
        }
        if (this.dirtyDetail) {
            this.dirtyDetail = false;
        }
        // Left timer, shown when the high 16 bits of variable (3, 11) equal 1. It spans (3, 13) to
        // (3, 15) and fills 36 px: start 100, end 160 and now 130 give 30 * 36 / 60 = 18 px.
        if ((BattleState.getInstance().getVariables().getInt(3, 11) >> 16) == 1) {
            final int faction = BattleState.getFaction(1);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_fac" + faction), 100, 13, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_timer"), 54, 13, Graphics.LEFT | Graphics.TOP);
            int duration;
            // A zero or negative span becomes 1, keeping the divisions below valid.
            if ((duration = BattleState.getInstance().getVariables().getInt(3, 15) - BattleState.getInstance().getVariables().getInt(3, 13)) <= 0) {
                duration = 1;
            }
            int elapsed;
            if ((elapsed = BattleState.now() - BattleState.getInstance().getVariables().getInt(3, 13)) < 0) {
                elapsed = 0;
            } else if (elapsed > duration) {
                elapsed = duration;
            }
            // Fewer than 5 time units left sets the left alert; this method only ever sets it.
            if (duration - elapsed < 5) {
                BattleState.alertLeft = true;
            }
            final int fill = elapsed * 36 / duration;
            g.setColor(16711680);
            g.fillRect(62, 16, fill, 2);
        }
        // Right timer, the same as the left but using variables (3, 12), (3, 14), (3, 16), faction
        // 2, alertRight and x 145.
        if ((BattleState.getInstance().getVariables().getInt(3, 12) >> 16) == 1) {
            final int faction = BattleState.getFaction(2);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_fac" + faction), 121, 13, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_timer"), 137, 13, Graphics.LEFT | Graphics.TOP);
            int duration;
            if ((duration = BattleState.getInstance().getVariables().getInt(3, 16) - BattleState.getInstance().getVariables().getInt(3, 14)) <= 0) {
                duration = 1;
            }
            int elapsed;
            if ((elapsed = BattleState.now() - BattleState.getInstance().getVariables().getInt(3, 14)) < 0) {
                elapsed = 0;
            } else if (elapsed > duration) {
                elapsed = duration;
            }
            if (duration - elapsed < 5) {
                BattleState.alertRight = true;
            }
            final int fill = elapsed * 36 / duration;
            g.setColor(65280);
            g.fillRect(145, 16, fill, 2);
        }
        // The top bar is redrawn on every paint, not through the dirty flags.
        if (HudPanel.showTop) {
            g.drawImage(((SpriteCache) GameCanvas.state).get("iron"), HudPanel.ironX, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("steam"), HudPanel.steamX, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("pop"), HudPanel.popX, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_L"), HudPanel.ironX - HudPanel.topLWidth, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_R"), HudPanel.topRX, 0, Graphics.LEFT | Graphics.TOP);
            // Each number starts gap + 1 px right of its field's icon.
            final int ironStockX = HudPanel.ironX + HudPanel.gap + 1;
            // drawNumber returns the x of the last digit, so + 5 is the next free cell for the
            // plus glyph, and + 5 again starts the income.
            int ironIncomeX = this.drawNumber(g, BattleState.ironStock(BattleState.getPlayerSide()), ironStockX, HudPanel.statsRowY, "f_white") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_whiteplus"), ironIncomeX, HudPanel.statsRowY, Graphics.LEFT | Graphics.TOP);
            ironIncomeX += 5;
            this.drawNumber(g, BattleState.ironIncome(BattleState.getPlayerSide()), ironIncomeX, HudPanel.statsRowY, "f_white");
            final int steamStockX = HudPanel.steamX + HudPanel.gap + 1;
            int steamIncomeX = this.drawNumber(g, BattleState.steamStock(BattleState.getPlayerSide()), steamStockX, HudPanel.statsRowY, "f_orange") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_orangeplus"), steamIncomeX, HudPanel.statsRowY, Graphics.LEFT | Graphics.TOP);
            steamIncomeX += 5;
            this.drawNumber(g, BattleState.steamIncome(BattleState.getPlayerSide()), steamIncomeX, HudPanel.statsRowY, "f_orange");
            final int supplyCountX = HudPanel.popX + HudPanel.gap + 1;
            // Supply count, the slash glyph cut from the green sheet, then the cap from
            // BattleState.
            int capX = this.drawNumber(g, SlotIndex.supplyOf(BattleState.getPlayerSide()), supplyCountX, HudPanel.statsRowY, "f_green") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_greenslash"), capX, HudPanel.statsRowY, Graphics.LEFT | Graphics.TOP);
            capX += 5;
            this.drawNumber(g, BattleState.supplyCap(), capX, HudPanel.statsRowY, "f_green");
        } else {
            g.drawImage(((SpriteCache) GameCanvas.state).get("pop"), HudPanel.popX, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_L"), HudPanel.popX - HudPanel.topLWidth, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_R"), HudPanel.topRX, 0, Graphics.LEFT | Graphics.TOP);
            final int supplyCountX = HudPanel.popX + HudPanel.gap + 1;
            int capX = this.drawNumber(g, SlotIndex.supplyOf(BattleState.getPlayerSide()), supplyCountX, HudPanel.statsRowY, "f_green") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_greenslash"), capX, HudPanel.statsRowY, Graphics.LEFT | Graphics.TOP);
            capX += 5;
            this.drawNumber(g, BattleState.supplyCap(), capX, HudPanel.statsRowY, "f_green");
        }
    }

    @Override
    public final void reset() {
        this.firstDraw = true;
        this.dirtyDetail = true;
        this.lastPercent = 0;
        this.dirtyInfo = true;
        this.resetTraining();
    }

    /**
     * Invalidates the queue cache so the next stage 3 paint redraws the whole queue.
     */
    private void resetTraining() {
        this.dirtyTraining = true;
        this.dirtyQueue = true;
        this.lastStats[0] = -1;
        this.trainStart = 0;
        this.trainEnd = 0;
        this.trainNow = 0;
        this.lastState = 0;
    }

    /**
     * The player's 30 entries start at 0 for side 1 or other sides and at 30 for side 2. Any
     * difference from lastStats makes the whole queue dirty and skips the slot checks; otherwise a
     * change of slot 0's state, or new times while that state is 1, marks only the queue.
     */
    private void updateTraining() {
        final int side = BattleState.getPlayerSide();
        int offset = 0;
        if (side == 2) {
            offset = 30;
        }
        final int[] table = BattleState.getInstance().getVariables().table(5);
        boolean changed = false;
        for (int i = 0; i < this.lastStats.length; ++i) {
            if (table[offset + i] != this.lastStats[i]) {
                this.lastStats[i] = table[offset + i];
                changed = true;
            }
        }
        // Overwritten each call, so a true left by resetTraining lasts only if the compare finds a
        // difference.
        this.dirtyTraining = changed;
        if (this.dirtyTraining) {
            this.dirtyQueue = true;
            this.trainStart = 0;
            this.trainEnd = 0;
            this.trainNow = 0;
            return;
        }
        final int index = SlotIndex.of(side, 0);
        final int count = table[index];
        // No item in slot 0: nothing to animate.
        if (count <= 0) {
            return;
        }
        final int slotState = table[index + 4];
        if (slotState != this.lastState) {
            this.lastState = slotState;
            this.trainStart = 0;
            this.trainEnd = 0;
            this.trainNow = 0;
            this.dirtyQueue = true;
            return;
        }
        if (slotState == 1) {
            final int start = table[index + 2];
            final int end = table[index + 3];
            final int now = BattleState.now();
            // now changes on most ticks, so an item in progress usually redraws its bar each
            // frame.
            if (start != this.trainStart || end != this.trainEnd || now != this.trainNow) {
                this.trainStart = start;
                this.trainEnd = end;
                this.trainNow = now;
                this.dirtyQueue = true;
            }
        }
    }

    /**
     * Shows the queue and invalidates its cache so it is drawn in full.
     */
    public final void showTraining() {
        this.stage = 3;
        this.dirtyDetail = true;
        this.resetTraining();
    }

    private static int progressPercent(final Actor actor) {
        // Integer percent, so 30 of 120 gives 25; a max of 0 or less gives 0 and avoids dividing
        // by zero.
        if (actor.getMaxHealth() > 0) {
            return actor.getHealth() * 100 / actor.getMaxHealth();
        }
        return 0;
    }

    private static int colorForPercent(final int percent) {
        int index;
        // Each 25 percent steps up one colour, capped at the last entry of BasePanel.healthColors, so 60
        // picks index 2.
        if ((index = percent / 25) > BasePanel.healthColors.length - 1) {
            index = BasePanel.healthColors.length - 1;
        }
        return BasePanel.healthColors[index];
    }

    private static int scaledWidth(final int percent, final int full, final int min) {
        int width;
        // Percent of full, floored at min. For example, 50 percent of 40 gives 20.
        if ((width = percent * full / 100) < min) {
            width = min;
        }
        return width;
    }

    // Returns the x position of the last digit drawn.
    private static int drawDigits(final Graphics graphics, final int value, final int x, final int y, final String prefix, final int size) {
        // Uses Integer.toString, so each character's offset from '0' names the glyph key, such as
        // f_white7.
        final String digits = Integer.toString(value);
        int digitX = 0;
        for (int k = 0; k < digits.length(); ++k) {
            final int digit = digits.charAt(k) - '0';
            // Digits are placed on a 5 px pitch: x, x + 5, and so on.
            digitX = k * 5 + x;
            graphics.drawImage(((SpriteCache) GameCanvas.state).get(prefix + digit), digitX, y, Graphics.LEFT | Graphics.TOP);
        }
        // For a one-digit value this equals x, so callers adding 5 land right after it.
        return digitX;
    }

    public final int drawNumber(final Graphics graphics, final int value, final int x, final int y, final String prefix) {
        // Public entry point for drawDigits, passing a fixed size of 16.
        return drawDigits(graphics, value, x, y, prefix, 16);
    }

    private static void drawList(final Graphics graphics, final Vector actors) {
        if (actors != null) {
            int count;
            // At most ten entries, the capacity of two rows of five.
            if ((count = actors.size()) >= 10) {
                count = 10;
            }
            int cell = -1;
            for (int i = 0; i < count; ++i) {
                final Actor actor;
                if ((actor = (Actor) actors.elementAt(i)).active) {
                    // Only active actors take a cell, so gaps close up. The seventh active one,
                    // cell 6, goes to row 1, column 1: x 92, y Screen.height - 80 + 53.
                    ++cell;
                    final int cellY = Screen.height - 80 + 28 + cell / 5 * 25;
                    final int cellX = 73 + cell % 5 * 19;
                    final Image icon;
                    if ((icon = actor.getIcon()) != null) {
                        graphics.drawImage(icon, cellX, cellY, Graphics.LEFT | Graphics.TOP);
                        final int percent = progressPercent(actor);
                        graphics.setColor(colorForPercent(percent));
                        // Health strip 1 px under the 16 px icon; min 1 keeps a 1 px strip even at
                        // 0 percent.
                        graphics.fillRect(cellX, cellY + 16 + 1, scaledWidth(percent, 16, 1), 2);
                    }
                }
            }
        }
    }

    private void drawQueue(final Graphics g) {
        final int[] table = BattleState.getInstance().getVariables().table(5);
        final int side = BattleState.getPlayerSide();
        // queueLength bounds which slots the row below reads; slots past it are shown as empty
        // frames.
        final byte queueLength = BattleState.queueLength(BattleState.getPlayerSide());
        final int index = SlotIndex.of(side, 0);
        final int count = table[index];
        int inProgress = 0;
        // rowShift stays 1 unless slot 0 is in progress (offset 4 equal to 1). It shifts which
        // queue slots fill the row below.
        int rowShift = 1;
        int itemId = 0;
        // The word at the slot index is the item count, offset 1 the item id, offsets 2 and 3
        // start and end, and offset 4 the state.
        if (count > 0) {
            itemId = table[index + 1];
            if (table[index + 4] == 1) {
                inProgress = 1;
                rowShift = 0;
            }
        }
        if (inProgress != 0) {
            final Image sprite;
            // The icon is redrawn only on full queue redraws, as the bar update alone does not
            // clear it.
            if ((sprite = spriteFor(itemId)) != null && (this.dirtyTraining || this.dirtyDetail)) {
                g.drawImage(sprite, 67, HudPanel.queueY, Graphics.LEFT | Graphics.TOP);
            }
            if (this.dirtyQueue || this.dirtyTraining || this.dirtyDetail) {
                int duration;
                if ((duration = table[index + 3] - table[index + 2]) <= 0) {
                    duration = 1;
                }
                int elapsed;
                if ((elapsed = BattleState.now() - table[index + 2]) < 0) {
                    elapsed = 0;
                } else if (elapsed > duration) {
                    elapsed = duration;
                }
                // Set to the same percent the bar uses below.
                HudPanel.upgradeValue = elapsed * 100 / duration;
                g.setColor(5592405);
                g.fillRect(87, HudPanel.queueY + 8 + 2, 80, 4);
                String label = "t_training";
                int color = 6745719;
                // Ids 5, 6 and 7 use the upgrading label and colour, 8 the charging ones, and any
                // other id the training ones.
                switch (itemId) {
                    case 5:
                    case 6:
                    case 7: {
                        color = 5609983;
                        label = "t_upgrading";
                        break;
                    }
                    case 8: {
                        color = 16755302;
                        label = "t_charging";
                        break;
                    }
                }
                g.drawImage(((SpriteCache) GameCanvas.state).get(label), 87, HudPanel.queueY + 8, Graphics.LEFT | Graphics.BOTTOM);
                g.setColor(color);
                int percent = 0;
                if (duration > 0) {
                    percent = elapsed * 100 / duration;
                }
                // Scaled to the 80 px bar: 15 of 60 elapsed gives 25 percent and a 20 px fill.
                final int width = percent * 80 / 100;
                g.fillRect(87, HudPanel.queueY + 8 + 2, width, 4);
            }
        } else if (this.dirtyTraining || this.dirtyDetail) {
            // An empty slot 0 shows an empty frame labelled 1 and blanks the 80x16 progress area.
            g.drawImage(((SpriteCache) GameCanvas.state).get("emptyq"), 67, HudPanel.queueY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_white1"), 73, HudPanel.queueY + 5, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.fillRect(87, HudPanel.queueY, 80, 16);
        }
        if (this.dirtyTraining || this.dirtyDetail) {
            for (int k = 1; k < 6; ++k) {
                final int cellX = 74 + (k - 1) * 19;
                final int slot;
                // Row cell k shows queue slot k - rowShift. With slot 0 in progress the row lists
                // slots 1 to 5, otherwise slots 0 to 4. Cells at or past the queue length show an
                // empty frame labelled k + 1.
                if ((slot = k - rowShift) < queueLength) {
                    // With slot 0 in progress and a queue length of 3, cells 1 and 2 show slots 1
                    // and 2 and cells 3 to 5 show empty frames labelled 4 to 6.
                    final int item = table[SlotIndex.of(side, slot) + 1];
                    final Image itemSprite;
                    if ((itemSprite = spriteFor(item)) != null) {
                        g.drawImage(itemSprite, cellX, HudPanel.trainY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.drawImage(((SpriteCache) GameCanvas.state).get("emptyq"), cellX, HudPanel.trainY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(((SpriteCache) GameCanvas.state).get("f_white" + (k + 1)), cellX + 6, HudPanel.trainY + 5, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Both flags clear here; updateTraining raises them again on the next change.
        this.dirtyTraining = false;
        this.dirtyQueue = false;
    }

    private static Image spriteFor(final int itemId) {
        // Item icons share the ResourceKeys.ICON_PREFIX keys with the upgrade and resource icons,
        // keyed by item id.
        return ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + itemId);
    }

    @Override
    public final void releaseSprites() {
        ((SpriteCache) GameCanvas.state).release("btm_L2_T");
        ((SpriteCache) GameCanvas.state).release("btm_L2_B");
        ((SpriteCache) GameCanvas.state).release("btm_L2_L");
        ((SpriteCache) GameCanvas.state).release("btm_L2_R");
        ((SpriteCache) GameCanvas.state).release("btm_R2");
        ((SpriteCache) GameCanvas.state).release("btm_L1");
        ((SpriteCache) GameCanvas.state).release("btm_R1");
        ((SpriteCache) GameCanvas.state).release("btm_C");
        ((SpriteCache) GameCanvas.state).release("ctrlgrp_num");
        ((SpriteCache) GameCanvas.state).release("top_L");
        ((SpriteCache) GameCanvas.state).release("top_R");
        ((SpriteCache) GameCanvas.state).release("pop");
        ((SpriteCache) GameCanvas.state).release("steam");
        ((SpriteCache) GameCanvas.state).release("iron");
        for (int i = 0; i < 10; ++i) {
            ((SpriteCache) GameCanvas.state).release("mm" + i);
        }
        ((SpriteCache) GameCanvas.state).release("icon_dmg");
        ((SpriteCache) GameCanvas.state).release("icon_shield");
        ((SpriteCache) GameCanvas.state).release("f_green");
        ((SpriteCache) GameCanvas.state).release("f_orange");
        ((SpriteCache) GameCanvas.state).release("f_white");
        ((SpriteCache) GameCanvas.state).release("emptyq");
        ((SpriteCache) GameCanvas.state).release("t_charging");
        ((SpriteCache) GameCanvas.state).release("t_training");
        ((SpriteCache) GameCanvas.state).release("t_upgrading");
        for (int j = 0; j < 10; ++j) {
            ((SpriteCache) GameCanvas.state).release("f_green" + j);
        }
        ((SpriteCache) GameCanvas.state).release("f_greenplus");
        ((SpriteCache) GameCanvas.state).release("f_greenminus");
        ((SpriteCache) GameCanvas.state).release("f_greenslash");
        for (int k = 0; k < 10; ++k) {
            ((SpriteCache) GameCanvas.state).release("f_orange" + k);
        }
        ((SpriteCache) GameCanvas.state).release("f_orangeplus");
        ((SpriteCache) GameCanvas.state).release("f_orangeminus");
        for (int l = 0; l < 10; ++l) {
            ((SpriteCache) GameCanvas.state).release("f_white" + l);
        }
        ((SpriteCache) GameCanvas.state).release("f_whiteplus");
        ((SpriteCache) GameCanvas.state).release("f_whiteminus");
        ((SpriteCache) GameCanvas.state).release("f_att");
        ((SpriteCache) GameCanvas.state).release("f_def");
        ((SpriteCache) GameCanvas.state).release("f_iron");
        ((SpriteCache) GameCanvas.state).release("f_steam");
        ((SpriteCache) GameCanvas.state).release("f_lvl");
        ((SpriteCache) GameCanvas.state).release("dia_arrow");
        ((SpriteCache) GameCanvas.state).release("top_timer");
        ((SpriteCache) GameCanvas.state).release("top_fac1");
        ((SpriteCache) GameCanvas.state).release("top_fac2");
        ((SpriteCache) GameCanvas.state).release("top_I3");
    }
}
