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
 * HUD bars at the bottom and top of the screen. Layout positions are static and shared by all
 * instances, and dirty flags let each part repaint only when its data changes.
 */
public final class HudPanel extends BasePanel {

    private int stage = 0;
    private static int panelTop;
    private static int btmCHeight;
    private static int btmY;
    private static int btmR2Width;
    private static int rightBarHeight;
    private static int bottomBarHeight;
    private static int leftColY;
    private int slideOffset;
    private static int groupIndex = 0;
    private boolean slideActive;
    private long slideInterval = 300L;
    private static int titleY;
    private static int iconY;
    private static int iconRowY;
    private static int iconRow2Y;
    private static int textRowY;
    private static int gap;
    private static int topLWidth;
    private static int steamX;
    private static int ironX;
    private static int popX;
    private static int topBarWidth;
    private static int topRX;
    private static int statsRowY;
    private static boolean showTop;
    private static int queueY;
    private static int upgradeY;
    private static int trainY;
    private Actor selected;
    private Vector unitList;
    private boolean firstDraw = true;
    private boolean dirtyInfo = true;
    private boolean dirtyDetail = true;
    private boolean dirtyTraining = true;
    private boolean dirtyQueue = true;
    private int[] lastStats = new int[30];
    private int trainStat1;
    private int trainStat2;
    private int trainStat3;
    private int lastState = 0;
    private int lastPercent = 0;
    /**
     * Records how the selection was made: 1 a list, 2 a control group, 3 a single actor, 0 none.
     * update uses it when the selection is lost.
     */
    private static int pendingMode = 0;
    private static int upgradeValue = 0;

    static {
        // Runs at class load, so Screen.height must already be set before HudPanel is first
        // used. The "- 80 +" offsets measure from a line 80 px above the screen bottom, so titleY
        // is screenHeight - 54.
        HudPanel.panelTop = Screen.height - 53;
        HudPanel.leftColY = Screen.height - 59;
        HudPanel.titleY = Screen.height - 80 + 26;
        HudPanel.iconY = 76;
        HudPanel.iconRowY = Screen.height - 80 + 43;
        HudPanel.iconRow2Y = HudPanel.iconRowY + 2;
        HudPanel.textRowY = HudPanel.iconRowY + 10;
        HudPanel.gap = 15;
        HudPanel.statsRowY = 5;
        HudPanel.showTop = true;
        HudPanel.queueY = Screen.height - 80 + 35;
        HudPanel.upgradeY = HudPanel.queueY + 10;
        HudPanel.trainY = Screen.height - 80 + 55;
    }

    public HudPanel() {
        this.reset();
    }

    // The HUD panel of the battle in play, or null.
    public static HudPanel instance() {
        return Layout.current() == null ? null : Layout.current().hud;
    }

    /**
     * Called repeatedly. Each call advances loadStep by one, but only steps 0, 10, ... 60 do work,
     * so loading spreads over 61 calls. Step 60 returns true without advancing. Step 50 must come
     * after step 30, which loads the sheets it cuts.
     */
    public static boolean preloadStep() {
        switch (BasePanel.loadStep) {
            case 0: {
                HudPanel.pendingMode = 0;
                ((SpriteCache) GameCanvas.state).get("btm_L1");
                ((SpriteCache) GameCanvas.state).get("btm_R1");
                ((SpriteCache) GameCanvas.state).get("btm_L2_T");
                ((SpriteCache) GameCanvas.state).get("btm_L2_L");
                ((SpriteCache) GameCanvas.state).get("btm_L2_R");
                ((SpriteCache) GameCanvas.state).get("btm_R2");
                ((SpriteCache) GameCanvas.state).get("btm_C");
                ((SpriteCache) GameCanvas.state).get("ctrlgrp_num");
                // These sizes are read right after loading. btmY depends on panelTop from the
                // static block.
                HudPanel.btmR2Width = ((SpriteCache) GameCanvas.state).get("btm_R2").getWidth();
                HudPanel.btmCHeight = ((SpriteCache) GameCanvas.state).get("btm_C").getHeight();
                HudPanel.btmY = HudPanel.panelTop - HudPanel.btmCHeight;
                // Both bar heights come from btm_R2, and the base panel's bar top and bottom are
                // set to the same y.
                HudPanel.bottomBarHeight = (HudPanel.rightBarHeight = ((SpriteCache) GameCanvas.state).get("btm_R2").getHeight());
                BasePanel.barTopY = Screen.height - HudPanel.bottomBarHeight;
                BasePanel.barBottomY = Screen.height - HudPanel.bottomBarHeight;
                break;
            }
            case 10: {
                ((SpriteCache) GameCanvas.state).get("top_L");
                ((SpriteCache) GameCanvas.state).get("top_R");
                HudPanel.topLWidth = ((SpriteCache) GameCanvas.state).get("top_L").getWidth();
                ((SpriteCache) GameCanvas.state).get("top_R").getWidth();
                ((SpriteCache) GameCanvas.state).get("pop");
                ((SpriteCache) GameCanvas.state).get("steam");
                ((SpriteCache) GameCanvas.state).get("iron");
                HudPanel.gap = 15;
                break;
            }
            case 20: {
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
                HudPanel.loadSpriteSheet("f_green");
                HudPanel.loadSpriteSheet("f_orange");
                HudPanel.loadSpriteSheet("f_white");
                break;
            }
            case 60: {
                HudPanel.showTop = true;
                if (HudPanel.showTop) {
                    // With gap 15 the bar is 115 + 45 + 9 = 169 px wide, centred by ironX =
                    // screenWidth / 2 - 84. Steam and pop sit 60 px apart, and top_R starts 49 px
                    // past popX.
                    HudPanel.topBarWidth = 115 + 3 * HudPanel.gap + 9;
                    HudPanel.ironX = (Screen.width >> 1) - (HudPanel.topBarWidth >> 1);
                    HudPanel.steamX = HudPanel.ironX + 45 + HudPanel.gap;
                    HudPanel.popX = HudPanel.steamX + 45 + HudPanel.gap;
                    HudPanel.topRX = HudPanel.popX + 25 + HudPanel.gap + 9;
                } else {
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

    private void setSelected(final Actor selected) {
        this.selected = selected;
        this.dirtyInfo = true;
        this.dirtyDetail = true;
    }

    /**
     * A direct selection restarts the slide, which also clears the group number.
     */
    public final void select(final Actor selected) {
        this.setSelected(selected);
        this.resetSlide();
        HudPanel.pendingMode = 3;
        this.stage = 1;
    }

    private void resetSlide() {
        HudPanel.groupIndex = 0;
        this.slideActive = true;
    }

    public final Actor getSelected() {
        return this.selected;
    }

    /**
     * The first entry becomes selected even if it is inactive; update replaces it only once it is
     * null or in state 64. A group list keeps the slide set by selectGroup, and any other list
     * clears the group number.
     */
    final void setList(final Vector unitList, final boolean fromGroup) {
        this.unitList = unitList;
        if (unitList != null && unitList.size() > 0) {
            this.setSelected((Actor) unitList.elementAt(0));
        }
        this.stage = 2;
        this.dirtyDetail = true;
        if (fromGroup) {
            HudPanel.pendingMode = 2;
        } else {
            this.resetSlide();
            HudPanel.pendingMode = 1;
        }
    }

    /**
     * Drops the selection and forces the frame to be repainted on the next paint.
     */
    final void clear() {
        this.selected = null;
        this.unitList = null;
        HudPanel.groupIndex = 0;
        this.stage = 0;
        this.reset();
    }

    final void selectGroup(final int index, final Vector[] groups) {
        HudPanel.groupIndex = index;
        this.slideActive = true;
        // The group number starts 45 px below the base line and slides up to 33.
        this.slideOffset = 45;
        this.setList(groups[index], true);
    }

    // Cuts a strip of 4x5 glyphs into one cached image per digit and sign.
    private static void loadSpriteSheet(final String keyPrefix) {
        // The sheet is released after cutting even when it was not found, so only the glyph images
        // stay cached under prefix + digit, plus and minus.
        final Image image;
        if ((image = ((SpriteCache) GameCanvas.state).get(keyPrefix)) != null) {
            // Cell i sits at x 4 * i: cells 0 to 9 are digits, 10 is plus, 11 is minus. Drawing
            // the sheet at -(i << 2) with anchor TOP|LEFT (20) into a 4x5 image copies just that
            // cell.
            for (int i = 0; i < 12; ++i) {
                final Image image2;
                final Graphics graphics;
                (graphics = (image2 = Image.createImage(4, 5)).getGraphics()).drawImage(image, -(i << 2), 0, 20);
                if (i < 10) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + i, image2);
                } else if (i == 10) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "plus", image2);
                } else if (i == 11) {
                    ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "minus", image2);
                }
            }
            // Only the green sheet gets a slash glyph, cut from x 48, the 13th cell.
            if (keyPrefix == "f_green") {
                final Image image3;
                final Graphics graphics2;
                (graphics2 = (image3 = Image.createImage(4, 5)).getGraphics()).drawImage(image, -48, 0, 20);
                ((SpriteCache) GameCanvas.state).images.put(keyPrefix + "slash", image3);
            }
        }
        ((SpriteCache) GameCanvas.state).release(keyPrefix);
    }

    public final void update() {
        super.update();
        if (this.slideActive) {
            // slideInterval is the slide time in ms over 12 px: 12000 / 300 = 40 px per second, so
            // 45 down to 33 takes 300 ms. With a 50 ms frame the offset drops 2 px.
            final int n = (int) (12000L / this.slideInterval);
            this.slideOffset -= n * (int) this.deltaTime / 1000;
            if (this.slideOffset < 33) {
                this.slideOffset = 33;
                this.slideActive = false;
            }
        }
        // Acts only once the shown actor is null or in state 64. pendingMode tells how the
        // selection was made and so what replaces it.
        if (this.selected == null || this.selected.state == 64) {
            switch (HudPanel.pendingMode) {
                case 2:
                case 1: {
                    if (this.unitList == null || this.unitList.size() <= 0) {
                        this.setSelected((Actor) null);
                        HudPanel.pendingMode = 0;
                        this.resetSlide();
                        break;
                    }
                    // Counting stops at two, and the first active actor is kept.
                    int aliveCount = 0;
                    Actor selected = null;
                    for (int i = 0; i < this.unitList.size(); ++i) {
                        final Actor selected2;
                        if ((selected2 = (Actor) this.unitList.elementAt(i)).active) {
                            ++aliveCount;
                            if (aliveCount == 1) {
                                selected = selected2;
                            }
                            if (aliveCount > 1) {
                                break;
                            }
                        }
                    }
                    // If several are still active, stay on the list and show the first of them.
                    if (aliveCount > 1) {
                        this.setSelected(selected);
                        break;
                    }
                    if (aliveCount == 1) {
                        // If one is left, switch to the single view. While the training queue is
                        // shown, stage 3 is kept and only the actor changes.
                        if (this.stage != 3) {
                            this.select(selected);
                            break;
                        }
                        this.setSelected(selected);
                        break;
                    } else {
                        this.setSelected((Actor) null);
                        HudPanel.pendingMode = 0;
                        this.resetSlide();
                        break;
                    }
                }
                // A lost single selection is simply dropped.
                case 3: {
                    this.setSelected((Actor) null);
                    HudPanel.pendingMode = 0;
                    break;
                }
            }
        }
        // The list view is redrawn on every update so its health bars stay current.
        if (this.stage == 2) {
            this.dirtyDetail = true;
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.firstDraw) {
            // Frame pieces are drawn only on the first paint after reset. Anchors 4|16 are
            // LEFT|TOP and 8|32 are RIGHT|BOTTOM in MIDP Graphics.
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_C"), 64, HudPanel.btmY, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_R2"), Screen.width, Screen.height, 8 | 32);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_R"), 56, HudPanel.leftColY + 5, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_B"), 15, HudPanel.leftColY + 48, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_T"), 15, HudPanel.leftColY, 4 | 16);
        }
        if (this.firstDraw || this.dirtyInfo) {
            g.setColor(0);
            g.fillRect(15, HudPanel.leftColY + 5, 41, 43);
            Image avatar;
            if (this.selected != null && this.selected.state != 64 && this.selected.selected && this.selected.player && (avatar = this.selected.getAvatar()) != null) {
                g.drawImage(avatar, 16, Screen.height - 80 + 28, 4 | 16);
            }
        }
        if (this.selected != null) {
            if (!this.selected.isEnemy()) {
                final int percent = progressPercent(this.selected);
                // The health bar is repainted only when the percent changes or on the first paint.
                // Enemies get a blank bar.
                if (percent != this.lastPercent || this.firstDraw) {
                    g.setColor(0);
                    g.fillRect(16, Screen.height - 80 + 71, 40, 4);
                    this.lastPercent = percent;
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
            g.setColor(0);
            g.fillRect(16, Screen.height - 80 + 71, 40, 4);
        }
        // dirtyInfo is cleared here whether or not the avatar box was drawn.
        this.dirtyInfo = false;
        if (this.firstDraw || this.slideActive) {
            g.drawImage(((SpriteCache) GameCanvas.state).get("btm_L2_L"), 0, HudPanel.leftColY, 4 | 16);
            if (HudPanel.groupIndex > 0) {
                g.setClip(4, Screen.height - 80 + 29, 5, 16);
                // The 5x16 clip shows one 5 px column of the ctrlgrp_num strip. Group 1 draws the
                // strip at x 4, group 3 at x -6. slideOffset moves it from 45 to 33 px below the
                // base line, and group 0 draws nothing. The clip is reset to the full screen
                // afterwards.
                g.drawImage(((SpriteCache) GameCanvas.state).get("ctrlgrp_num"), -(HudPanel.groupIndex - 1) * 5 + 4, Screen.height - 80 + this.slideOffset, 4 | 16);
                g.setClip(0, 0, Screen.width, Screen.height);
            }
        }
        if (this.dirtyDetail) {
            g.setColor(0);
            // Clears the centre area between the 64 px left column and btm_R2. Its 53 px height
            // matches panelTop.
            g.fillRect(64, HudPanel.panelTop, Screen.width - HudPanel.btmR2Width - 64, 53);
        }
        // stage 1: single unit, 2: unit list, 3: training queue
        switch (this.stage) {
            default:
                break;
            case 1: {
                if (this.dirtyDetail) {
                    if (this.selected != null && this.selected.getName() != null) {
                        if (!this.selected.isEnemy()) {
                            if (this.selected.getSpriteVariant(this.selected.typeId) == 1) {
                                g.setColor(16729156);
                            } else {
                                g.setColor(1179528);
                            }
                        } else {
                            final short n30;
                            if ((n30 = UnitStats.stat(this.selected.typeId, 2)) == 2 || n30 == 6) {
                                g.setColor(16729156);
                            } else if (n30 == 3 || n30 == 7) {
                                g.setColor(1179528);
                            } else {
                                g.setColor(16777215);
                            }
                        }
                        g.setFont(Font.getFont(0, 0, 8));
                        g.drawString(this.selected.getName(), Screen.width >> 1, HudPanel.titleY, 16 | 1);
                    }
                    if (this.selected != null && this.selected.state != 64 && this.selected.selected) {
                        final boolean player = this.selected.player;
                        // iconY is static and set again on each paint. It starts at 76 and moves
                        // to 121 when the player block takes the first place.
                        HudPanel.iconY = 76;
                        if (player) {
                            g.drawImage(((SpriteCache) GameCanvas.state).get("icon_dmg"), 76, HudPanel.iconRowY, 4 | 16);
                            if (this.selected.getRange() > -1) {
                                g.drawImage(((SpriteCache) GameCanvas.state).get("f_att"), 94, HudPanel.iconRow2Y, 4 | 16);
                                this.drawNumber2(g, this.selected.getRange(), 94, HudPanel.textRowY, "f_green");
                            }
                            HudPanel.iconY = 121;
                        }
                        if (!this.selected.isEnemy()) {
                            g.drawImage(((SpriteCache) GameCanvas.state).get("icon_shield"), HudPanel.iconY, HudPanel.iconRowY, 4 | 16);
                            if (this.selected.getSpeed() > -1) {
                                final int n31 = HudPanel.iconY + 16 + 2;
                                g.drawImage(((SpriteCache) GameCanvas.state).get("f_def"), n31, HudPanel.iconRow2Y, 4 | 16);
                                this.drawNumber2(g, this.selected.getSpeed(), n31, HudPanel.textRowY, "f_green");
                            }
                        } else if (this.selected.hasHealthBar()) {
                            final Image image2;
                            if ((image2 = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "16")) != null) {
                                g.drawImage(image2, 67, HudPanel.upgradeY, 4 | 16);
                            }
                            HudPanel.upgradeValue = UnitStats.stat(this.selected.typeId, 6);
                            g.setColor(5592405);
                            g.fillRect(87, HudPanel.upgradeY + 8 + 2, 80, 4);
                            g.drawImage(((SpriteCache) GameCanvas.state).get("t_upgrading"), 87, HudPanel.upgradeY + 8, 4 | 32);
                            g.setColor(5609983);
                            // The fill scales linearly to the 80 px track, so 50 gives 40 px.
                            final int fill = HudPanel.upgradeValue * 80 / 100;
                            g.fillRect(87, HudPanel.upgradeY + 8 + 2, fill, 4);
                        } else {
                            Image image3 = null;
                            Image image4 = null;
                            String string = null;
                            switch (UnitStats.stat(this.selected.typeId, 1)) {
                                case 11: {
                                    image3 = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "7");
                                    image4 = ((SpriteCache) GameCanvas.state).get("f_steam");
                                    string = "f_orange";
                                    break;
                                }
                                case 12: {
                                    image3 = ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "6");
                                    image4 = ((SpriteCache) GameCanvas.state).get("f_iron");
                                    string = "f_white";
                                    break;
                                }
                            }
                            // costs is indexed from typeId 2, so typeId must be at least 2 here.
                            final int n32 = TrainingConfig.get().costs[this.selected.typeId - 2];
                            g.drawImage(image3, HudPanel.iconY, HudPanel.iconRowY, 4 | 16);
                            final int n33 = HudPanel.iconY + 16 + 2;
                            g.drawImage(image4, n33, HudPanel.iconRow2Y, 4 | 16);
                            int n34 = n33 + 5;
                            // The sign glyph comes first and the magnitude starts 5 px to its
                            // right.
                            g.drawImage(((SpriteCache) GameCanvas.state).get(string + ((n32 >= 0) ? "plus" : "minus")), n34, HudPanel.textRowY, 4 | 16);
                            n34 += 5;
                            this.drawNumber2(g, Math.abs(n32), n34, HudPanel.textRowY, string);
                            g.drawImage(((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + "16"), 126, HudPanel.iconRowY, 4 | 16);
                            g.drawImage(((SpriteCache) GameCanvas.state).get("f_lvl"), 144, HudPanel.iconRow2Y, 4 | 16);
                            // Level is drawn one higher than stat 7, so 0 shows as 1.
                            this.drawNumber2(g, UnitStats.stat(this.selected.typeId, 7) + 1, 144, HudPanel.textRowY, "f_white");
                        }
                    }
                }
                break;
            }
            case 2: {
                if (this.dirtyDetail) {
                    drawList(g, this.unitList);
                }
                break;
            }
            case 3: {
                this.updateTraining();
                if (this.dirtyDetail || this.dirtyTraining || this.dirtyQueue) {
                    this.drawQueue(g);
                }
                break;
            }
        }
        if (this.firstDraw) {
            this.firstDraw = false;
        }
        if (this.dirtyDetail) {
            this.dirtyDetail = false;
        }
        // The timer flag sits in the upper 16 bits of value(3, 11).
        if ((BattleState.getInstance().getVariables().getInt(3, 11) >> 16) == 1) {
            final int n38 = BattleState.getFaction(1);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_fac" + n38), 100, 13, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_timer"), 54, 13, 4 | 16);
            int n43;
            // Duration is value 15 minus value 13, floored at 1, and elapsed time is clamped to
            // it. Fewer than 5 units left sets alertLeft. The bar grows to 36 px, so 50 elapsed of
            // 100 gives 18 px.
            if ((n43 = BattleState.getInstance().getVariables().getInt(3, 15) - BattleState.getInstance().getVariables().getInt(3, 13)) <= 0) {
                n43 = 1;
            }
            int i;
            if ((i = BattleState.now() - BattleState.getInstance().getVariables().getInt(3, 13)) < 0) {
                i = 0;
            } else if (i > n43) {
                i = n43;
            }
            if (n43 - i < 5) {
                BattleState.alertLeft = true;
            }
            final int n45 = i * 36 / n43;
            g.setColor(16711680);
            g.fillRect(62, 16, n45, 2);
        }
        // Same scheme as the left timer, using values 12, 14 and 16 and alertRight.
        if ((BattleState.getInstance().getVariables().getInt(3, 12) >> 16) == 1) {
            final int n51 = BattleState.getFaction(2);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_fac" + n51), 121, 13, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_timer"), 137, 13, 4 | 16);
            int n56;
            if ((n56 = BattleState.getInstance().getVariables().getInt(3, 16) - BattleState.getInstance().getVariables().getInt(3, 14)) <= 0) {
                n56 = 1;
            }
            int j;
            if ((j = BattleState.now() - BattleState.getInstance().getVariables().getInt(3, 14)) < 0) {
                j = 0;
            } else if (j > n56) {
                j = n56;
            }
            if (n56 - j < 5) {
                BattleState.alertRight = true;
            }
            final int n58 = j * 36 / n56;
            g.setColor(65280);
            g.fillRect(145, 16, n58, 2);
        }
        if (HudPanel.showTop) {
            g.drawImage(((SpriteCache) GameCanvas.state).get("iron"), HudPanel.ironX, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("steam"), HudPanel.steamX, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("pop"), HudPanel.popX, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_L"), HudPanel.ironX - HudPanel.topLWidth, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_R"), HudPanel.topRX, 0, 4 | 16);
            final int n67 = HudPanel.ironX + HudPanel.gap + 1;
            // drawNumber2 returns the x of the last digit, so + 5 is the next free cell for the
            // plus glyph, and + 5 again starts the income.
            int n69 = this.drawNumber2(g, BattleState.ironStock(BattleState.getPlayerSide()), n67, HudPanel.statsRowY, "f_white") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_whiteplus"), n69, HudPanel.statsRowY, 4 | 16);
            n69 += 5;
            this.drawNumber2(g, BattleState.ironIncome(BattleState.getPlayerSide()), n69, HudPanel.statsRowY, "f_white");
            final int n72 = HudPanel.steamX + HudPanel.gap + 1;
            int n74 = this.drawNumber2(g, BattleState.steamStock(BattleState.getPlayerSide()), n72, HudPanel.statsRowY, "f_orange") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_orangeplus"), n74, HudPanel.statsRowY, 4 | 16);
            n74 += 5;
            this.drawNumber2(g, BattleState.steamIncome(BattleState.getPlayerSide()), n74, HudPanel.statsRowY, "f_orange");
            final int n77 = HudPanel.popX + HudPanel.gap + 1;
            int n79 = this.drawNumber2(g, SlotIndex.supplyOf(BattleState.getPlayerSide()), n77, HudPanel.statsRowY, "f_green") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_greenslash"), n79, HudPanel.statsRowY, 4 | 16);
            n79 += 5;
            this.drawNumber2(g, BattleState.supplyCap(), n79, HudPanel.statsRowY, "f_green");
        } else {
            g.drawImage(((SpriteCache) GameCanvas.state).get("pop"), HudPanel.popX, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_L"), HudPanel.popX - HudPanel.topLWidth, 0, 4 | 16);
            g.drawImage(((SpriteCache) GameCanvas.state).get("top_R"), HudPanel.topRX, 0, 4 | 16);
            final int n82 = HudPanel.popX + HudPanel.gap + 1;
            int n84 = this.drawNumber2(g, SlotIndex.supplyOf(BattleState.getPlayerSide()), n82, HudPanel.statsRowY, "f_green") + 5;
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_greenslash"), n84, HudPanel.statsRowY, 4 | 16);
            n84 += 5;
            this.drawNumber2(g, BattleState.supplyCap(), n84, HudPanel.statsRowY, "f_green");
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

    private void resetTraining() {
        this.dirtyTraining = true;
        this.dirtyQueue = true;
        // A -1 in the first cached entry makes the next updateTraining see a change unless the
        // table holds -1 there, so the queue is fully redrawn.
        this.lastStats[0] = -1;
        this.trainStat1 = 0;
        this.trainStat2 = 0;
        this.trainStat3 = 0;
        this.lastState = 0;
    }

    private void updateTraining() {
        final int currentFaction = BattleState.getPlayerSide();
        int n = 0;
        if (currentFaction == 2) {
            n = 30;
        }
        final int[] table = (int[]) BattleState.getInstance().getVariables().table(5);
        boolean dirtyTraining = false;
        for (int i = 0; i < this.lastStats.length; ++i) {
            // Faction 2 compares entries 30..59 of table 5, other factions entries 0..29. Any
            // difference from the cached copy marks the whole queue for redraw and drops the
            // cached progress, and the slot checks below are skipped for this pass.
            if (table[n + i] != this.lastStats[i]) {
                this.lastStats[i] = table[n + i];
                dirtyTraining = true;
            }
        }
        // After this line the flag holds only whether this pass saw a change.
        this.dirtyTraining = dirtyTraining;
        if (this.dirtyTraining) {
            this.dirtyQueue = true;
            this.trainStat1 = 0;
            this.trainStat2 = 0;
            this.trainStat3 = 0;
            return;
        }
        final int index = SlotIndex.of(currentFaction, 0);
        final int n3 = table[index];
        // Nothing more is tracked while slot 0 holds zero or less.
        if (n3 <= 0) {
            return;
        }
        final int n4 = table[index + 4];
        // A state change in slot 0 clears the cached progress and returns, so the next pass starts
        // tracking from the new state.
        if (n4 != this.lastState) {
            this.lastState = n4;
            this.trainStat1 = 0;
            this.trainStat2 = 0;
            this.trainStat3 = 0;
            this.dirtyQueue = true;
            return;
        }
        if (n4 == 1) {
            final int n5 = table[index + 2];
            final int n6 = table[index + 3];
            final int now = BattleState.now();
            // While slot 0 is in state 1, the progress bar is redrawn whenever BattleState.now()
            // moves, even if start and end stay the same.
            if (n5 != this.trainStat1 || n6 != this.trainStat2 || now != this.trainStat3) {
                this.trainStat1 = n5;
                this.trainStat2 = n6;
                this.trainStat3 = now;
                this.dirtyQueue = true;
            }
        }
    }

    /**
     * Forces a full queue redraw on the next paint.
     */
    public final void showTraining() {
        this.stage = 3;
        this.dirtyDetail = true;
        this.resetTraining();
    }

    private static int progressPercent(final Actor actor) {
        // Zero or negative max health yields 0 instead of dividing by zero.
        if (actor.getMaxHealth() > 0) {
            return actor.getHealth() * 100 / actor.getMaxHealth();
        }
        return 0;
    }

    private static int colorForPercent(final int n) {
        int n2;
        // Each 25 percent steps up one colour, capped at the last entry of BasePanel.healthColors, so 60
        // picks index 2.
        if ((n2 = n / 25) > BasePanel.healthColors.length - 1) {
            n2 = BasePanel.healthColors.length - 1;
        }
        return BasePanel.healthColors[n2];
    }

    private static int scaledWidth(final int n, final int n2, final int n3) {
        int n4;
        // Percent of n2, floored at n3. For example, 50 percent of 40 gives 20.
        if ((n4 = n * n2 / 100) < n3) {
            n4 = n3;
        }
        return n4;
    }

    // Returns the x position of the last digit drawn.
    private static int drawDigits(final Graphics graphics, final int value, final int x, final int y, final String prefix, final int size) {
        // Each character maps to the prefix plus its digit value, drawn 5 px apart. For example,
        // 123 at x 10 draws at 10, 15 and 20 and returns 20, and 0 draws one glyph.
        final String string = Integer.toString(value);
        int n3 = 0;
        for (int k = 0; k < string.length(); ++k) {
            final int digit = string.charAt(k) - 48;
            n3 = k * 5 + x;
            graphics.drawImage(((SpriteCache) GameCanvas.state).get(prefix + digit), n3, y, 4 | 16);
        }
        return n3;
    }

    private int drawNumber2(final Graphics graphics, final int n, final int n2, final int n3, final String s) {
        return drawDigits(graphics, n, n2, n3, s, 16);
    }

    public final int drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final String s) {
        return drawDigits(graphics, n, n2, n3, s, 16);
    }

    private static void drawList(final Graphics graphics, final Vector vector) {
        if (vector != null) {
            int n;
            // At most the first 10 entries are checked. Only active actors take a cell, so gaps
            // close up.
            if ((n = vector.size()) >= 10) {
                n = 10;
            }
            int n2 = -1;
            for (int i = 0; i < n; ++i) {
                final Actor actor;
                if ((actor = (Actor) vector.elementAt(i)).active) {
                    ++n2;
                    final int n3 = Screen.height - 80 + 28 + n2 / 5 * 25;
                    // Cells are 19 px apart in rows of 5, with rows 25 px apart. The 7th active
                    // actor sits at column 1, row 1, x 92.
                    final int n4 = 73 + n2 % 5 * 19;
                    final Image icon;
                    if ((icon = actor.getIcon()) != null) {
                        graphics.drawImage(icon, n4, n3, 4 | 16);
                        final int progressPercent = progressPercent(actor);
                        graphics.setColor(colorForPercent(progressPercent));
                        // The width is at least 1 px, so a nearly dead actor still shows a mark: 3
                        // percent of 16 is 0, raised to 1.
                        graphics.fillRect(n4, n3 + 16 + 1, scaledWidth(progressPercent, 16, 1), 2);
                    }
                }
            }
        }
    }

    private void drawQueue(final Graphics g) {
        final int[] table = (int[]) BattleState.getInstance().getVariables().table(5);
        final int currentFaction = BattleState.getPlayerSide();
        final byte n3 = BattleState.queueLength(BattleState.getPlayerSide());
        final int index = SlotIndex.of(currentFaction, 0);
        final int n4 = table[index];
        int inProgress = 0;
        // n6 stays 1 unless slot 0 is in progress (offset 4 equal to 1). It shifts which queue
        // slots fill the row below.
        int n6 = 1;
        int n7 = 0;
        if (n4 > 0) {
            n7 = table[index + 1];
            // When slot 0 is in state 1 it is drawn as the large active item, and offset 1 picks
            // its sprite.
            if (table[index + 4] == 1) {
                inProgress = 1;
                n6 = 0;
            }
        }
        if (inProgress != 0) {
            final Image sprite;
            if ((sprite = spriteFor(n7)) != null && (this.dirtyTraining || this.dirtyDetail)) {
                g.drawImage(sprite, 67, HudPanel.queueY, 4 | 16);
            }
            if (this.dirtyQueue || this.dirtyTraining || this.dirtyDetail) {
                int n8;
                // Duration is offset 3 minus offset 2, floored at 1 so the divisions below never
                // divide by zero. Elapsed time is clamped to 0..duration. Example: start 100, end
                // 200, now 150 gives 50 percent, a 40 px fill of the 80 px track.
                if ((n8 = table[index + 3] - table[index + 2]) <= 0) {
                    n8 = 1;
                }
                int n9;
                if ((n9 = BattleState.now() - table[index + 2]) < 0) {
                    n9 = 0;
                } else if (n9 > n8) {
                    n9 = n8;
                }
                HudPanel.upgradeValue = n9 * 100 / n8;
                g.setColor(5592405);
                g.fillRect(87, HudPanel.queueY + 8 + 2, 80, 4);
                String string = "t_training";
                int n10 = 6745719;
                // Item ids 5 to 7 use the upgrade label and colour, 8 the charging one, and all
                // others training.
                switch (n7) {
                    case 5:
                    case 6:
                    case 7: {
                        n10 = 5609983;
                        string = "t_upgrading";
                        break;
                    }
                    case 8: {
                        n10 = 16755302;
                        string = "t_charging";
                        break;
                    }
                }
                g.drawImage(((SpriteCache) GameCanvas.state).get(string), 87, HudPanel.queueY + 8, 4 | 32);
                g.setColor(n10);
                int n11 = 0;
                if (n8 > 0) {
                    n11 = n9 * 100 / n8;
                }
                final int width = n11 * 80 / 100;
                g.fillRect(87, HudPanel.queueY + 8 + 2, width, 4);
            }
        } else if (this.dirtyTraining || this.dirtyDetail) {
            g.drawImage(((SpriteCache) GameCanvas.state).get("emptyq"), 67, HudPanel.queueY, 4 | 16);
            // The empty large cell is labelled 1, and empty row cells use k + 1, giving 2 to 6.
            g.drawImage(((SpriteCache) GameCanvas.state).get("f_white1"), 73, HudPanel.queueY + 5, 4 | 16);
            g.setColor(0);
            g.fillRect(87, HudPanel.queueY, 80, 16);
        }
        if (this.dirtyTraining || this.dirtyDetail) {
            for (int k = 1; k < 6; ++k) {
                final int n12 = 74 + (k - 1) * 19;
                final int n13;
                // Row cell k shows queue slot k - n6. With slot 0 in progress the row lists slots
                // 1 to 5, otherwise slots 0 to 4. Cells at or past the queue length show an empty
                // frame labelled k + 1.
                if ((n13 = k - n6) < n3) {
                    final int n14 = table[SlotIndex.of(currentFaction, n13) + 1];
                    final Image sprite2;
                    if ((sprite2 = spriteFor(n14)) != null) {
                        g.drawImage(sprite2, n12, HudPanel.trainY, 4 | 16);
                    }
                } else {
                    g.drawImage(((SpriteCache) GameCanvas.state).get("emptyq"), n12, HudPanel.trainY, 4 | 16);
                    g.drawImage(((SpriteCache) GameCanvas.state).get("f_white" + (k + 1)), n12 + 6, HudPanel.trainY + 5, 4 | 16);
                }
            }
        }
        // Both flags are cleared after every draw call.
        this.dirtyTraining = false;
        this.dirtyQueue = false;
    }

    private static Image spriteFor(final int n) {
        return ((SpriteCache) GameCanvas.state).get(ResourceKeys.ICON_PREFIX + n);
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
