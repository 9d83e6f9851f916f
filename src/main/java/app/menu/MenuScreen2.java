/*
 * Runs the menu front end as numbered states. handleKeys turns key presses into cursor moves and
 * state changes, and handleStateEvents does the enter, update and exit work for the same states,
 * such as loading help pages, map summaries, campaign lists and levels. Most shared values are
 * static (contentPage, pendingState, skirmishStep, campaignIndex, currentCampaign, currentMission,
 * the battle factions), so a value set in one state is read when the next state is entered. State
 * changes go through controller.notifyHandler, and screen changes are flagged with
 * controller.setLayer. Options and campaign progress are kept in two record stores, and every
 * level load runs map, layout, script, level start, then battle variables; subclasses draw each
 * state through drawScreen.
 */
package app.menu;

import actor.BattleState;
import actor.UnitStats;
import app.hud.Layout;
import level.Level;

import core.Screen;
import core.GameCanvas;
import core.GameState;
import core.InputHandler;
import core.MIDlet;
import core.StateListener;

import game.Options;
import game.Scene;

import script.runtime.core.data.VariableTable;
import script.runtime.core.vm.exec.error.ScriptException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class MenuScreen2 implements InputHandler, StateListener
{
    /**
     * Offline menu items, parallel to labelStates: choosing the item at an index enters the state
     * stored at the same index of labelStates.
     */
    protected String[] labels;
    private int[] labelStates;
    public static int modeOff = 0;
    public static int campaignOn = 1;
    /**
     * At 0, campaign lists, missions and levels come from the tutorial folder, and the campaign
     * menu skips straight to its first entry; any other value uses the campaign folder. loadConfig
     * sets it from the config file.
     */
    public static int campaignEnabled = 1;
    /**
     * Furthest campaign reached and, within it, the furthest mission. Together they decide which
     * campaigns and missions are unlocked, and saveCampaignProgress only ever moves them forward.
     */
    public static int campaignLevel = 0;
    public static int campaignMission = 0;
    protected static int headerColor = -820;
    /**
     * Static initializers run top to bottom, so controller is read from GameCanvas.state when the
     * class is first loaded and is already set when the image fields below call it.
     * GameCanvas.state therefore has to exist before this class is first used.
     */
    protected static SpriteCache controller = (SpriteCache) GameCanvas.state;
    protected static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected int lineHeight;
    protected int rowHeight;
    protected int visibleRows;
    protected int visibleCount;
    protected int[] selectionIndex;
    private String[] optionNames;
    private int[] optionCodes;
    protected int[] optionIndex;
    protected String[] optionLabels;
    protected int[] mapIndex;
    /**
     * Each row is {icon Image, map name, three more strings from the summary file}. The name in
     * entry 1 builds the skirmish map path and is what findRow matches. Null outside mode 3.
     */
    protected static Object[][] mapSummaries;
    /**
     * Parsed summaries kept across visits, so the file is read at most once per success. After a
     * failed parse it stays null, and the next entry to map selection tries again.
     */
    private static Object[][] mapSummaryCache;
    /**
     * Gate for the faction screen: at 0 its cursor and confirm keys work. A confirm in modes 0, 2
     * and 4 sets 1, starting a level load sets 2, and the offline menu's enter and a map confirm
     * put it back to 0.
     */
    public static int pendingState = 0;
    protected int[] tutorialIndex;
    protected String[] tutorialLabels;
    protected String[] campaignLabels;
    protected String[] missionLabels;
    protected int[] factionIndex;
    protected String[] avatarNames;
    protected String[] avatarGrayNames;
    public static String[] factionNames;
    /**
     * Path the menus are on. This class assigns 1 (offline menu) and 3 (single-player skirmish),
     * and the targets of leaving and confirming in the map, faction and result states depend on
     * it.
     */
    protected int menuMode;
    private static int stateTen = 1;
    /**
     * Cycles 0 to 3. tickAnimation advances it on every second call and uses animTicks to count
     * the calls in between.
     */
    protected static int animFrame;
    private static int animTicks;
    private static int stateFive = 1;
    private static int stateSix = 2;
    protected static Image footerLeftImage = controller.get("ui_footerL");
    protected static Image footerRightImage = controller.get("ui_footerR");
    protected static Image topImage;
    protected Image cursorImage;
    protected int cursorHeight;
    protected int cursorWidth;
    /**
     * Assigning topImage as a side effect takes the height from the same image drawHeaderFooter
     * draws later; a missing image gives height 0.
     */
    protected static int topHeight = (topImage = controller.get("ui_top")) == null ? 0 : topImage.getHeight();
    /**
     * Text shown by the message state. messageId holds the state entered when the message is
     * dismissed; showMessage sets both.
     */
    protected static String messageText;
    private static int messageId;
    protected int[] resultIndex;
    protected int resultCount;
    protected boolean resultWin;
    protected int resultMinutes;
    protected int resultSeconds;
    protected String[] resultNames;
    Object[][] resultRows;
    /**
     * Text of the content page: the help file read on entry, or a mission's begin text placed here
     * by startMission.
     */
    public static String resultText;
    /**
     * Number of lines on the content page. It is compared with visibleCount to decide whether the
     * page scrolls, and with lineHeight to measure the page for auto-scrolling.
     */
    int itemCount;
    /**
     * 0 is idle, 1 scrolls toward the top, 2 toward the bottom. A held key sets it, a key release
     * clears it, and scrollList applies one step per update.
     */
    private int scrollDirection;
    private String[] helpFiles;
    protected int[] pageHeaders;
    /**
     * Selects what the content state shows: 1 to 5 index helpFiles, 6 is a mission briefing and 7
     * a mission's end. The mission menu's leave key sets -1.
     */
    public static int contentPage;
    protected static String campaignName;
    protected static String lastMapName;
    protected int[] practiceSelection;
    protected String[] practiceLabels;
    private int difficulty;
    /**
     * True when the difficulty screen was reached from the campaign menu. It selects two
     * difficulty rows instead of three and decides where leaving and confirming lead.
     */
    private boolean fromCampaign;
    /**
     * Ranges from 0 down to -(itemCount - visibleCount + 1). With 20 lines and 8 visible the
     * lowest value is -13.
     */
    int scrollOffset;
    private Hashtable fontCache;
    int penX;
    int penY;
    int textTop;
    int textBottom;
    int textLeft;
    boolean imageTag;
    private static String[] emptyStrings = new String[0];
    /**
     * Every campaign from the index file in file order, locked ones included. Leaving the offline
     * menu clears it, and the campaign menu rebuilds it on each entry.
     */
    private static Vector campaignList;
    protected int missionIndex;
    /**
     * Indexes both campaignLabels and campaignList. The two line up because unlocked campaigns,
     * those with index up to campaignLevel, always form the start of the list.
     */
    protected static int campaignIndex;
    public static Campaign currentCampaign;
    public static Mission currentMission;
    /**
     * Pixel offset of the content text. It drops by one per update while the text still reaches
     * past the bottom limit.
     */
    protected int scrollPos;
    protected int scrollLimit;
    protected Image avatarImage;
    /**
     * The difficulty copied at skirmish load time; -1 until the first load.
     */
    private static byte savedDifficulty = -1;
    /**
     * -1 means no skirmish load is running, and 0 to 6 are the load steps run by the faction
     * state's update. While it is 1 to 6, the key that leaves the faction screen does nothing.
     */
    protected static int skirmishStep = -1;
    /**
     * Time of the last step change, used to hold steps 3 to 5 for one second each.
     */
    protected static long stepStartTime;
    protected int hArrowWidth;
    protected int vArrowWidth;
    protected int hArrowHeight;
    protected int vArrowHeight;
    protected static int arrowLeft = 1;
    protected static int arrowRight = 2;
    protected static int arrowUp = 3;
    protected static int arrowDown = 4;
    protected Image arrowsHImage;
    protected Image arrowsVImage;

    public MenuScreen2()
    {
        // The menu font's height, multiplied by itemCount to measure how tall the text page is.
        this.lineHeight = menuFont.getHeight();
        // Each two-element cursor holds the first visible row and the row within the view; the
        // selected item is their sum, as in mapIndex[0] + mapIndex[1].
        this.selectionIndex = new int[2];
        this.optionIndex = new int[2];
        this.mapIndex = new int[2];
        Object[] lobbyImages = { controller.get("ui_lobbygame"), controller.get("ui_lobbymap") };
        this.tutorialIndex = new int[2];
        this.tutorialLabels = new String[] { Strings.get(6), Strings.get(7), Strings.get(8), Strings.get(9), Strings.get(10), Strings.get(11) };
        this.factionIndex = new int[2];
        String[] lobbyLabels = { Strings.get(12), Strings.get(13) };
        String[] joinLabels = { Strings.get(16), Strings.get(82) };
        String[] hostLabels = { Strings.get(84), Strings.get(82) };
        this.menuMode = 0;
        this.cursorImage = controller.get("ui_cursor");
        this.cursorHeight = this.cursorImage.getHeight();
        this.cursorWidth = this.cursorImage.getWidth();
        this.resultIndex = new int[2];
        this.scrollDirection = 0;
        // Indexed by contentPage; entry 0 is null.
        this.helpFiles = new String[] { null, "/res/help.txt", "/res/tutorial1.txt", "/res/tutorial2.txt", "/res/tutorial3.txt", "/res/about.txt" };
        this.pageHeaders = new int[] { -1, 3, 10, 10, 10, 4, 11, 12, 13 };
        this.practiceSelection = new int[2];
        // Starts at 2, the value that selects a mission's easy map and script in launchSelected
        // and matches the top row of the difficulty screen.
        this.difficulty = 2;
        this.fontCache = new Hashtable();
        this.imageTag = false;
        this.scrollPos = 0;
        this.scrollLimit = 0;
        // Rows are two pixels taller than the cursor image loaded above; a cursor 10 pixels high
        // gives 12-pixel rows.
        this.rowHeight = this.cursorHeight + 2;
        // Parallel arrays of six. Entry 2 gets a name but no code, so its code keeps the default
        // 0.
        this.optionNames = new String[6];
        this.optionCodes = new int[6];
        this.optionNames[0] = Strings.get(14);
        this.optionCodes[0] = 20;
        this.optionNames[1] = Strings.get(15);
        this.optionCodes[1] = 19;
        this.optionNames[2] = Strings.get(12);
        this.optionNames[3] = Strings.get(83);
        this.optionCodes[3] = 49;
        this.optionNames[4] = Strings.get(17);
        this.optionCodes[4] = 24;
        this.optionNames[5] = Strings.get(19);
        this.optionCodes[5] = 44;
        this.labels = new String[5];
        this.labels[0] = Strings.get(81);
        this.labels[1] = Strings.get(21);
        this.labels[2] = Strings.get(23);
        this.labels[3] = Strings.get(24);
        this.labels[4] = Strings.get(25);
        // Parallel to labels: item 0 opens the campaign state 50, item 1 map selection 19, item 2
        // options 28, and items 3 and 4 the content state 17.
        this.labelStates = new int[] { 50, 19, 28, 17, 17 };
        this.arrowsHImage = controller.get("ui_arrowsH");
        this.arrowsVImage = controller.get("ui_arrowsV");
        // Image names in faction order. Their count, 2, is the length of the list the faction
        // cursor moves over.
        this.avatarNames = new String[] { "ui_ava1", "ui_ava2" };
        this.avatarGrayNames = new String[] { "ui_ava1_g", "ui_ava2_g" };
    }

    /**
     * Steps a single index with wraparound: direction 1 moves back, any other value moves forward.
     * With count 3, index 0 moving back gives 2, and index 2 moving forward gives 0.
     */
    private static int wrapIndex(int index, final int count, final int direction)
    {
        if (direction == 1)
        {
            if (--index < 0)
            {
                index = count - 1;
            }
        }
        else if (++index >= count)
        {
            index = 0;
        }
        return index;
    }

    // cursor[0] is the first visible row, cursor[1] the row within the view;
    // flags: 1 = up, 2 = down, 4 = clamp at the ends instead of wrapping
    protected static void scrollCursor(final int[] cursor, final int count, final int visible, final int flags)
    {
        // Setting both direction bits at once makes the call do nothing, and so does an empty list
        // (count <= 0).
        if ((flags & 1) == 1 && (flags & 2) == 2)
        {
            return;
        }
        if (count <= 0)
        {
            return;
        }
        // shown is the number of rows actually on screen: the visible height, or fewer when the
        // list is shorter. Moving down past row shown - 1 leaves the view.
        int shown = count;
        if (count > visible)
        {
            shown = visible;
        }
        // Moving up only lowers the row until it passes row 0. Then the window slides up, or at
        // the very top the cursor wraps or clamps.
        if ((flags & 1) == 1)
        {
            --cursor[1];
            if (cursor[1] < 0)
            {
                if (cursor[0] == 0)
                {
                    if ((flags & 4) == 4)
                    {
                        cursor[1] = 0;
                        cursor[0] = 0;
                        return;
                    }
                    if (count <= visible)
                    {
                        cursor[0] = 0;
                        cursor[1] = count - 1;
                        return;
                    }
                    // Wrapping to the end puts the last item on the bottom row. With count 10 and
                    // visible 4 the window starts at 6 and the row is 3, which selects item 9.
                    cursor[0] = count - visible;
                    cursor[1] = visible - 1;
                    return;
                }
                // Above row 0 of a later window, the window moves up one item and the cursor stays
                // on row 0. With window 3 the selection goes from item 3 to item 2.
                --cursor[0];
                cursor[1] = 0;
                return;
            }
        }
        else
        {
            // Moving down raises the row until it reaches shown; only then does the window move or
            // wrap.
            ++cursor[1];
            if (cursor[1] >= shown)
            {
                if ((flags & 4) == 4)
                {
                    // With clamping the row stops at the last item and the window never starts past
                    // count - visible. With count 10 and visible 4 it stops at window 6, row 3.
                    if (count <= visible)
                    {
                        cursor[0] = 0;
                        cursor[1] = count - 1;
                        return;
                    }
                    ++cursor[0];
                    cursor[0] = Math.min(cursor[0], count - visible);
                    cursor[1] = visible - 1;
                    return;
                }
                // A list that fits on screen has its window fixed at 0, so wrapping only resets
                // the row.
                if (count <= visible)
                {
                    cursor[1] = 0;
                    return;
                }
                // In the last window (start count - visible), going further down wraps to the first
                // item.
                // Otherwise the window slides down one and the cursor stays on the bottom row.
                if (cursor[0] == count - visible)
                {
                    cursor[1] = 0;
                    cursor[0] = 0;
                    return;
                }
                // Outside the last window the view slides: with count 10, visible 4 and window 2
                // on row 3 (item 5), the window becomes 3 and the selection item 6.
                ++cursor[0];
                cursor[1] = visible - 1;
            }
        }
    }

    /**
     * Key handler for the menu states. keys carries the key phase: bit 1 gates the key-down checks
     * and bit 2 the key-release checks. At most one branch acts per call, so the order of the
     * checks sets their priority.
     */
    public boolean handleKeys(final int keys, final byte state)
    {
        // gameState and controller are the same object. enabled is cleared first so the result
        // reflects only this call, and the method returns false when enabled is true again by the
        // end.
        final GameState gameState = controller;
        gameState.enabled = false;
        switch (state)
        {
            case 17:
            {
                gameState.setName("Controller.STATE_MENU_CONTENT");
                // Masks 4 and 8 jump to the top and the bottom of the page. Masks 1 and 2 start
                // continuous scrolling, which scrollList applies on each update until the release
                // phase reports either key up.
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4))
                {
                    this.scrollOffset = 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(8))
                {
                    // Jumps straight to the lowest offset scrollList allows, -(itemCount -
                    // visibleCount + 1); a page that fits stays at its top.
                    this.scrollOffset = this.itemCount > this.visibleCount ? -(this.itemCount - this.visibleCount + 1) : 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(1))
                {
                    this.scrollDirection = 1;
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2))
                {
                    this.scrollDirection = 2;
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // Pages opened from the tutorial menu (contentPage 2 to 4, set in state 42)
                    // return there. Mission pages (6 and 7) ignore this key. Every other page
                    // returns to the offline menu, state 27.
                    if (contentPage != 2 && contentPage != 3 && contentPage != 4)
                    {
                        if (contentPage != 7 && contentPage != 6)
                        {
                            controller.notifyHandler((byte) 27);
                        }
                        break;
                    }
                    controller.notifyHandler((byte) 42);
                    break;
                }
                // On mission pages this loads the briefed mission or moves on after a finished
                // one; on help pages launchSelected does nothing.
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    this.launchSelected();
                    break;
                }
                // Release is tested only in the release phase, bit 2 of keys, so continuous
                // scrolling stops there.
                if ((keys & 2) == 2 && GameCanvas.isKeyReleased(3))
                {
                    this.scrollDirection = 0;
                }
                break;
            }
            case 19:
            {
                gameState.setName("Controller.STATE_MENU_SELECT_MAP");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4))
                {
                    // The whole map list counts as visible (visible equals the list length), so the
                    // cursor wraps without scrolling the window.
                    scrollCursor(this.mapIndex, mapSummaries.length, mapSummaries.length, 1);
                    // Changing the highlighted map puts scrollOffset back to 0 for the newly
                    // highlighted entry.
                    this.scrollOffset = 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(8))
                {
                    scrollCursor(this.mapIndex, mapSummaries.length, mapSummaries.length, 2);
                    this.scrollOffset = 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(1))
                {
                    this.scrollDirection = 1;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2))
                {
                    this.scrollDirection = 2;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // Mode 3 leads back to the offline menu; other modes go to state 16.
                    if (this.menuMode == 3)
                    {
                        controller.notifyHandler((byte) 27);
                        break;
                    }
                    controller.notifyHandler((byte) 16);
                    break;
                }
                // Confirming a map stores its name for the level loader and clears every earlier
                // faction choice, the pending gate and the load step, so the faction screen starts
                // fresh with no load running.
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    BattleState.mapName = (String) mapSummaries[this.mapIndex[0] + this.mapIndex[1]][1];
                    this.factionIndex[1] = 0;
                    this.factionIndex[0] = 0;
                    pendingState = 0;
                    BattleState.faction1 = -1;
                    BattleState.faction2 = -1;
                    skirmishStep = -1;
                    controller.notifyHandler((byte) 20);
                    break;
                }
                if ((keys & 2) == 2 && GameCanvas.isKeyReleased(3))
                {
                    this.scrollDirection = 0;
                    controller.setLayer((byte) 0, true);
                }
                break;
            }
            case 20:
            {
                gameState.setName("Controller.STATE_MENU_SELECT_FACTION");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4))
                {
                    // The faction cursor moves only while pendingState is 0, so it stays put once
                    // a choice is made or a level is loading.
                    if (pendingState == 0)
                    {
                        scrollCursor(this.factionIndex, this.avatarNames.length, this.visibleRows, 1);
                        controller.setLayer((byte) 0, true);
                    }
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(8))
                {
                    if (pendingState == 0)
                    {
                        scrollCursor(this.factionIndex, this.avatarNames.length, this.visibleRows, 2);
                        controller.setLayer((byte) 0, true);
                    }
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // Leaving is ignored while skirmish steps 1 to 6 run; steps -1 and 0 still
                    // allow it.
                    if (skirmishStep >= 1 && skirmishStep <= 6)
                    {
                        break;
                    }
                    if (this.menuMode != 2 && this.menuMode != 4)
                    {
                        if (this.menuMode == 1)
                        {
                            controller.notifyHandler((byte) 21);
                            break;
                        }
                        // In mode 3, with a faction already chosen, this key undoes that choice
                        // and puts the cursor back on its row. A second press, now with faction1
                        // at -1, returns to map selection.
                        if (this.menuMode == 3)
                        {
                            this.fromCampaign = false;
                            if (BattleState.faction1 == -1)
                            {
                                controller.notifyHandler((byte) 19);
                                break;
                            }
                            this.factionIndex[1] = BattleState.faction1 - 1;
                            BattleState.faction1 = -1;
                            break;
                        }
                        controller.notifyHandler((byte) 19);
                        break;
                    }
                    controller.notifyHandler((byte) 16);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472) && pendingState == 0)
                {
                    if (this.menuMode == 0)
                    {
                        // Faction numbers are 1-based: the selected item plus 1, so the first
                        // avatar is faction 1.
                        BattleState.faction1 = (byte) (this.factionIndex[0] + this.factionIndex[1] + 1);
                        pendingState = 1;
                        controller.notifyHandler((byte) 29);
                        break;
                    }
                    if (this.menuMode == 4)
                    {
                        lastMapName = BattleState.mapName;
                        BattleState.faction1 = (byte) (this.factionIndex[0] + this.factionIndex[1] + 1);
                        pendingState = 1;
                        controller.notifyHandler((byte) 29);
                        break;
                    }
                    if (this.menuMode == 2)
                    {
                        pendingState = 1;
                        BattleState.faction1 = (byte) (this.factionIndex[0] + this.factionIndex[1] + 1);
                        controller.notifyHandler((byte) 29);
                        break;
                    }
                    // Mode 3 asks twice on the same screen. The first confirm stores the player's
                    // faction from the row factionIndex[1] and resets the cursor. The second
                    // stores the opponent's faction and opens the difficulty screen, state 47.
                    // Further confirms do nothing once both are set.
                    if (this.menuMode == 3)
                    {
                        if (BattleState.faction1 == -1)
                        {
                            BattleState.faction1 = (byte) (this.factionIndex[1] + 1);
                            this.factionIndex[1] = 0;
                            this.factionIndex[0] = 0;
                            break;
                        }
                        if (BattleState.faction2 == -1)
                        {
                            BattleState.faction2 = (byte) (this.factionIndex[1] + 1);
                            controller.notifyHandler((byte) 47);
                        }
                    }
                }
                break;
            }
            case 25:
            {
                gameState.setName("Controller.STATE_MENU_MESSAGE");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // Going back to the offline menu also restarts the background music.
                    if (messageId == 27)
                    {
                        GameCanvas.playMusic("bg.mid", 99);
                    }
                    controller.notifyHandler((byte) messageId);
                }
                break;
            }
            case 27:
            {
                gameState.setName("Controller.STATE_MENU_OFFLINE");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    scrollCursor(this.selectionIndex, this.labels.length, this.visibleRows, 1);
                    // The offline menu flags layer 4 as well as layer 0, as its enter step does.
                    controller.setLayer((byte) 4, true);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    scrollCursor(this.selectionIndex, this.labels.length, this.visibleRows, 2);
                    controller.setLayer((byte) 4, true);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    controller.notifyHandler((byte) 38);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    this.menuMode = 1;
                    contentPage = 0;
                    int selected;
                    // The selected item picks both the next state, labelStates[selected] = {50, 19,
                    // 28, 17, 17}, and contentPage, which indexes helpFiles. Item 3 opens
                    // helpFiles[1] and item 4 opens helpFiles[5]; item 1 enters map selection in
                    // mode 3.
                    if ((selected = this.selectionIndex[0] + this.selectionIndex[1]) == 3)
                    {
                        contentPage = 1;
                    }
                    else if (selected == 4)
                    {
                        contentPage = 5;
                    }
                    else if (selected == 1)
                    {
                        this.menuMode = 3;
                    }
                    this.fromCampaign = false;
                    Screen.log("server select enter");
                    controller.notifyHandler((byte) this.labelStates[this.selectionIndex[0] + this.selectionIndex[1]]);
                }
                break;
            }
            case 28:
            {
                gameState.setName("Controller.STATE_MENU_OPTIONS");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    scrollCursor(this.optionIndex, this.optionLabels.length, this.visibleRows, 1);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    scrollCursor(this.optionIndex, this.optionLabels.length, this.visibleRows, 2);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    controller.notifyHandler((byte) 27);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    // Flips GameCanvas.soundOn; setSoundText then rebuilds the label and writes
                    // the options record.
                    if (!(GameCanvas.soundOn = !GameCanvas.soundOn))
                    {
                        GameCanvas.stopSound();
                    }
                    else
                    {
                        GameCanvas.playMusic("bg.mid", 99);
                    }
                    this.setSoundText(GameCanvas.soundOn, true);
                }
                break;
            }
            case 36:
            {
                gameState.setName("Controller.STATE_MENU_RESULT");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    // The result table has six rows, with resultCount - 1 of them in view. Flags 5
                    // and 6 are up and down with clamping, so the cursor stops at the first and
                    // last rows instead of wrapping.
                    scrollCursor(this.resultIndex, 6, this.resultCount - 1, 5);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    scrollCursor(this.resultIndex, 6, this.resultCount - 1, 6);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    // Mode 3 returns to the offline menu with the music restarted; other modes go
                    // to state 16.
                    if (this.menuMode == 3)
                    {
                        GameCanvas.playMusic("bg.mid", 99);
                        controller.notifyHandler((byte) 27);
                        break;
                    }
                    controller.notifyHandler((byte) 16);
                }
                break;
            }
            case 38:
            {
                gameState.setName("Controller.STATE_MENU_EXIT");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    controller.notifyHandler((byte) 27);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    // Sound is stopped and closed and the options record written before
                    // MIDlet.exit, so the current sound setting is stored on the way out.
                    GameCanvas.stopSound();
                    GameCanvas.closeSound();
                    saveOptions();
                    MIDlet.exit();
                }
                break;
            }
            case 42:
            {
                gameState.setName("Controller.STATE_MENU_TUTORIAL");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    scrollCursor(this.tutorialIndex, this.tutorialLabels.length, this.visibleRows, 1);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    scrollCursor(this.tutorialIndex, this.tutorialLabels.length, this.visibleRows, 2);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // Leaving resets the tutorial cursor, so the list starts at its first item
                    // next time.
                    this.tutorialIndex[1] = 0;
                    this.tutorialIndex[0] = 0;
                    controller.notifyHandler((byte) 27);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    final int selected = this.tutorialIndex[0] + this.tutorialIndex[1];
                    boolean tutorialMap = false;
                    String scriptPath = null;
                    String mapPath = null;
                    // Items 0 to 2 open text pages (contentPage 2 to 4 select helpFiles 2 to 4)
                    // and return at once. Items 3 to 5 load a tutorial map and script.
                    switch (selected)
                    {
                        case 0:
                            contentPage = 2;
                            controller.notifyHandler((byte) 17);
                            return true;
                        case 1:
                            contentPage = 3;
                            controller.notifyHandler((byte) 17);
                            return true;
                        case 2:
                            contentPage = 4;
                            controller.notifyHandler((byte) 17);
                            return true;
                        case 3:
                            tutorialMap = true;
                            scriptPath = "/res/script1.dat";
                            mapPath = "/res/map1.sim";
                            break;
                        case 4:
                            tutorialMap = true;
                            scriptPath = "/res/script2.dat";
                            mapPath = "/res/map2.sim";
                            break;
                        case 5:
                            tutorialMap = true;
                            scriptPath = "/res/script3.dat";
                            mapPath = "/res/map3.sim";
                            break;
                        default:
                            break;
                    }
                    if (tutorialMap)
                    {
                        // GameSettings.mode 1 marks a tutorial game; the tutorial state's enter
                        // step checks it to tear down that level afterwards. In a tutorial the
                        // player is always faction 1.
                        GameSettings.mode = 1;
                        BattleState.faction1 = 1;
                        Level.mapData = readResource(mapPath);
                        Layout.build();
                        Screen.log("tutorial map loaded.");
                        // The map is read and Layout.build runs before the script is read and the
                        // level started. launchSelected and the skirmish steps use the same order.
                        Level.scriptData = readResource(scriptPath);
                        Screen.log("tutorial script loaded");
                        try
                        {
                            Level.getInstance().start((byte) 1);
                        }
                        catch (ScriptException ex)
                        {
                            ex.printStackTrace();
                        }
                        // Battle variables are written after the level starts. Slot (1,3) gets the
                        // player's faction, (1,4) the opposing one (here faction 2), and string
                        // (0,1) the text Tutorial.
                        BattleState.getInstance().getVariables().setInt(1, 3, BattleState.faction1);
                        BattleState.getInstance().getVariables().setInt(1, 4, 2);
                        BattleState.getInstance().getVariables().setString(0, 1, "Tutorial");
                        GameCanvas.stopSound();
                        // Sound stops before state 13 is entered; onShow and onHide treat state 13
                        // as the running level.
                        controller.notifyHandler((byte) 13);
                    }
                }
                break;
            }
            case 45:
            {
                gameState.setName("Controller.STATE_MENU_GOTO_URL");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    GameCanvas.playMusic("bg.mid", 99);
                    controller.notifyHandler((byte) 27);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    try
                    {
                        // A ConnectionNotFoundException is only printed, so the options are saved
                        // and the MIDlet exits either way.
                        MIDlet.instance.platformRequest(null);
                    }
                    catch (ConnectionNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                    saveOptions();
                    MIDlet.exit();
                }
                break;
            }
            case 47:
            {
                gameState.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    scrollCursor(this.practiceSelection, this.practiceLabels.length, this.visibleRows, 1);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    scrollCursor(this.practiceSelection, this.practiceLabels.length, this.visibleRows, 2);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    if (this.fromCampaign)
                    {
                        controller.notifyHandler((byte) 50);
                        break;
                    }
                    // Leaving a skirmish difficulty screen undoes the opponent pick. The faction
                    // cursor goes back to that faction's row and faction2 returns to -1, so the
                    // next confirm on the faction screen picks the opponent again.
                    this.factionIndex[1] = BattleState.faction2 - 1;
                    BattleState.faction2 = -1;
                    controller.notifyHandler((byte) 20);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    if (this.fromCampaign)
                    {
                        // A campaign offers only two rows: row 0 gives difficulty 2 and row 1 gives
                        // difficulty 0. In launchSelected, difficulty 2 selects a mission's easy map
                        // and script, and any other value selects the hard ones.
                        if (this.practiceSelection[1] == 0)
                        {
                            this.difficulty = 2;
                        }
                        else
                        {
                            this.difficulty = 0;
                        }
                        controller.notifyHandler((byte) 51);
                        break;
                    }
                    // In a skirmish the three rows map to difficulties 2, 1 and 0.
                    switch (this.practiceSelection[1])
                    {
                        case 0:
                            this.difficulty = 2;
                            break;
                        case 1:
                            this.difficulty = 1;
                            break;
                        case 2:
                            this.difficulty = 0;
                            break;
                        default:
                            break;
                    }
                    // Sound is shut down before loading, and pendingState 2 freezes the faction
                    // screen. skirmishStep is set to 0 only after the state change is requested,
                    // which starts the steps that the faction state's update runs. In mode 3 that
                    // state's enter step leaves skirmishStep and the chosen factions alone.
                    GameCanvas.stopSound();
                    GameCanvas.closeSound();
                    pendingState = 2;
                    controller.notifyHandler((byte) 20);
                    skirmishStep = 0;
                }
                break;
            }
            case 50:
            {
                gameState.setName("Controller.STATE_MENU_CAMPAIGN");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    controller.notifyHandler((byte) 27);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    // The campaign cursor wraps over the unlocked campaigns only.
                    campaignIndex = wrapIndex(campaignIndex, this.campaignLabels.length, 1);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    campaignIndex = wrapIndex(campaignIndex, this.campaignLabels.length, 2);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    // The chosen campaign becomes currentCampaign, which the mission state reads
                    // on entry. fromCampaign makes the difficulty screen offer two rows and lead
                    // on to the mission list.
                    currentCampaign = (Campaign) campaignList.elementAt(campaignIndex);
                    this.fromCampaign = true;
                    controller.notifyHandler((byte) 47);
                }
                break;
            }
            case 51:
            {
                gameState.setName("Controller.STATE_MENU_MISSION");
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456))
                {
                    // With campaigns off, the campaign menu would skip straight back here on its
                    // first update, so leaving goes to the offline menu instead.
                    contentPage = -1;
                    if (campaignEnabled == 0)
                    {
                        controller.notifyHandler((byte) 27);
                        break;
                    }
                    controller.notifyHandler((byte) 50);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(2097153))
                {
                    this.missionIndex = wrapIndex(this.missionIndex, this.missionLabels.length, 1);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(4194306))
                {
                    this.missionIndex = wrapIndex(this.missionIndex, this.missionLabels.length, 2);
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(704659472))
                {
                    // missionIndex counts only unlocked missions. These always form the start of
                    // the campaign's missions, so the same number indexes
                    // currentCampaign.missions.
                    startMission(false, this.missionIndex);
                }
                break;
            }
            default:
                break;
        }
        if (gameState.enabled)
        {
            return false;
        }
        return true;
    }

    public static void playBackgroundMusic()
    {
        GameCanvas.playMusic("bg.mid", 99);
    }

    /**
     * Acts only on mission pages: contentPage 7 moves on after a finished mission, and 6 loads
     * the mission that was shown. On other pages it does nothing.
     */
    protected final void launchSelected()
    {
        if (contentPage == 7)
        {
            // After a win that was not the campaign's last mission, the next mission's briefing
            // opens and the finished level is torn down.
            if (GameSettings.victory && currentMission.index != currentCampaign.missionCount - 1)
            {
                startMission(true, -1);
                // The briefing draws once before state 17 is entered again, which loads its avatar.
                this.avatarImage = controller.get((currentMission.faction1 == 1) ? "ui_avamb1" : "ui_avamb2");
                return;
            }
            // Finishing the last mission, won or not, moves the campaign menu on to the next
            // campaign with wraparound: with 3 campaigns, index 2 becomes 0. Any other case
            // returns to the campaign menu on the same campaign after teardown.
            if (currentMission.index == currentCampaign.missionCount - 1)
            {
                campaignIndex = ++campaignIndex % campaignList.size();
            }
            Layout.clear();
            Scene.reset();
            Layout.dispose();
            controller.notifyHandler((byte) 50);
            return;
        }
        if (contentPage == 6)
        {
            // pendingState 2 and resetMap are set before loading, as in the skirmish path.
            GameCanvas.stopSound();
            pendingState = 2;
            GameSettings.resetMap = true;
            String folder;
            // The tutorial setup always uses difficulty 2, so it always loads the easy map and
            // script.
            if (campaignEnabled == 0)
            {
                this.difficulty = 2;
                folder = "/res/tutorial/";
            }
            else
            {
                folder = "/res/campaign/";
            }
            // Uses the same load order as the tutorial: map, layout, script, then level start. For
            // example, the path is "/res/campaign/" plus easyMap when difficulty is 2.
            Level.mapData = readResource(folder + (this.difficulty == 2 ? currentMission.easyMap : currentMission.hardMap));
            Layout.build();
            Level.scriptData = readResource(folder + (this.difficulty == 2 ? currentMission.easyScript : currentMission.hardScript));
            try
            {
                Level.getInstance().start((byte) 1);
            }
            catch (ScriptException ex)
            {
                ex.printStackTrace();
            }
            // The factions come from the mission's faction.1 and faction.2 entries in the index
            // file and fill the same variable slots as a skirmish.
            BattleState.faction1 = (byte) currentMission.faction1;
            final byte enemyFaction = (byte) currentMission.faction2;
            BattleState.getInstance().getVariables().setInt(1, 3, BattleState.faction1);
            BattleState.getInstance().getVariables().setInt(1, 4, enemyFaction);
            BattleState.getInstance().getVariables().setString(0, 1, Strings.get(69));
            BattleState.getInstance().getVariables().setString(0, 0, Strings.get(70));
            controller.notifyHandler((byte) 13);
        }
    }

    /**
     * Applies one step of scrollDirection to scrollOffset, and only when the page is longer than
     * visibleCount. Direction 1 raises the offset toward 0, and direction 2 lowers it to at most
     * -(itemCount - visibleCount + 1). With 12 items and 10 visible, the offset stays between -3
     * and 0.
     */
    protected final void scrollList()
    {
        if (this.scrollDirection > 0 && this.itemCount > this.visibleCount)
        {
            if (this.scrollDirection == 1)
            {
                this.scrollOffset++;
                if (this.scrollOffset > 0)
                {
                    this.scrollOffset = 0;
                    return;
                }
            }
            else if (this.scrollDirection == 2)
            {
                this.scrollOffset--;
                if (this.scrollOffset < -(this.itemCount - this.visibleCount + 1))
                {
                    this.scrollOffset = -(this.itemCount - this.visibleCount + 1);
                }
            }
        }
    }

    /**
     * Rows start two cursor heights down, with rows capped at visibleRows. For example,
     * cursorHeight 10 and 3 rows give 50.
     */
    protected final int rowY(int rows)
    {
        if (rows >= this.visibleRows)
        {
            rows = this.visibleRows;
        }
        return this.cursorHeight * (rows + 2);
    }

    /**
     * Widest string in pixels in menuFont; an empty array gives 0.
     */
    protected static int maxStringWidth(final String[] strings)
    {
        int widest = 0;
        for (int i = 0; i < strings.length; ++i)
        {
            final int stringWidth;
            if ((stringWidth = menuFont.stringWidth(strings[i])) > widest)
            {
                widest = stringWidth;
            }
        }
        return widest;
    }

    /**
     * Drives the enter, update and exit phases for the given state. The phases are tested in that
     * order and at most one acts per call. The return value follows the same convention as
     * handleKeys.
     */
    public boolean handleStateEvents(final byte event, final byte state)
    {
        final GameState gameState = controller;
        gameState.enabled = false;
        switch (state)
        {
            case -1:
            {
                gameState.setName("Controller.STATE_GLOBAL");
                // The global state has no work of its own. The phase tests are still made in
                // order, stopping at the first that matches.
                if (!gameState.enterEvent(event) && !gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 17:
            {
                gameState.setName("Controller.STATE_MENU_CONTENT");
                if (gameState.enterEvent(event))
                {
                    // Mission pages read no help file. Instead they clear the level's map and
                    // script data.
                    if (contentPage == 6 || contentPage == 7)
                    {
                        Level.mapData = null;
                        Level.scriptData = null;
                    }
                    if (contentPage != 6 && contentPage != 7)
                    {
                        // helpFiles is indexed by contentPage. readUTF expects the file to begin
                        // with the two-byte length written by writeUTF, and it reads the whole
                        // page as one string.
                        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.helpFiles[contentPage]);
                        resultText = "";
                        if (resourceAsStream != null)
                        {
                            try
                            {
                                resultText = new DataInputStream(resourceAsStream).readUTF();
                                // The pages from helpFiles[5] and helpFiles[1] get blank lines
                                // appended, which lengthens the text they scroll through.
                                if (contentPage == 5)
                                {
                                    resultText = resultText + "\r\n\r\n\r\n";
                                }
                                else if (contentPage == 1)
                                {
                                    resultText = resultText + "\r\n\r\n";
                                }
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                            finally
                            {
                                try
                                {
                                    resourceAsStream.close();
                                }
                                catch (IOException ex2)
                                {
                                    ex2.printStackTrace();
                                }
                            }
                        }
                    }
                    else if (contentPage == 6)
                    {
                        // The briefing avatar follows the player's faction: faction 1 uses
                        // ui_avamb1 and any other uses ui_avamb2. The exit step releases the same
                        // name.
                        final String avatarName = (currentMission.faction1 == 1) ? "ui_avamb1" : "ui_avamb2";
                        this.avatarImage = controller.get(avatarName);
                    }
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.updateEvent(event))
                {
                    if (state == 17)
                    {
                        // Auto-scroll: while the text's bottom edge (itemCount lines below
                        // topHeight plus 5, shifted by scrollPos) lies below 90, scrollPos drops
                        // one pixel per update. With 10 lines of 12 pixels and topHeight 20 the
                        // sum starts at 145, so 55 updates pass. After that launchSelected runs on
                        // each update, starting the mission on a briefing page and doing nothing
                        // on a help page.
                        if (this.itemCount * this.lineHeight + topHeight + 5 + this.scrollPos > 90)
                        {
                            --this.scrollPos;
                        }
                        else
                        {
                            this.launchSelected();
                        }
                    }
                    this.scrollList();
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.exitEvent(event))
                {
                    // Exit resets both scroll values so the next page starts at its top, and drops
                    // the avatar reference.
                    this.scrollDirection = 0;
                    this.scrollOffset = 0;
                    this.avatarImage = null;
                    if (contentPage == 6)
                    {
                        final String avatarName = (currentMission.faction1 == 1) ? "ui_avamb1" : "ui_avamb2";
                        controller.release(avatarName);
                    }
                    // Leaving the text page releases these images from the cache. The mission
                    // avatar is released only when contentPage is 6.
                    controller.release("Unit_Selection");
                    controller.release("Bounding_Box");
                    controller.release("Control_Grp_Display");
                    controller.release("Avatar");
                    controller.release("Info_Panel");
                    controller.release("Multiple_units");
                    controller.release("Mini_Map");
                    controller.release("Amt_of_Resources");
                    controller.release("Population");
                    controller.release("Build_Menu_Basic");
                    controller.release("Build_Menu");
                    controller.release("ui_ava1");
                    controller.release("ui_ava2");
                    controller.release("bounding_box");
                }
                break;
            }
            case 19:
            {
                gameState.setName("Controller.STATE_MENU_SELECT_MAP");
                if (gameState.enterEvent(event))
                {
                    if (this.menuMode == 3)
                    {
                        if (mapSummaryCache == null)
                        {
                            try
                            {
                                mapSummaryCache = parseMapSummaries(readResource("/res/skirmish/mapsummary.dat"));
                            }
                            catch (Exception ex)
                            {
                                // no summaries: the empty list is reported on update
                            }
                        }
                        mapSummaries = mapSummaryCache;
                    }
                    else
                    {
                        mapSummaries = null;
                    }
                    // The map cursor starts on the first map on every entry.
                    this.mapIndex[1] = 0;
                    this.mapIndex[0] = 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.updateEvent(event))
                {
                    // With no summaries (any mode but 3, or a failed read), a message is shown
                    // that leads to state 16 when dismissed.
                    if (mapSummaries == null || mapSummaries.length == 0)
                    {
                        showMessage(Strings.get(27), 16);
                    }
                    this.scrollList();
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.exitEvent(event))
                {
                    this.scrollOffset = 0;
                }
                break;
            }
            case 20:
            {
                gameState.setName("Controller.STATE_MENU_SELECT_FACTION");
                if (gameState.enterEvent(event))
                {
                    // campaignName is kept only in modes 1 and 4. Outside mode 3, setting
                    // skirmishStep to 0 starts no load, because the update runs the steps only in
                    // mode 3.
                    if (this.menuMode != 4 && this.menuMode != 1)
                    {
                        campaignName = null;
                    }
                    if (this.menuMode != 3)
                    {
                        skirmishStep = 0;
                    }
                    // In mode 3 the player name comes from string 70. The cursor is reset only
                    // when no faction is chosen yet, so returning from the difficulty screen keeps
                    // it on the opponent's row.
                    if (this.menuMode == 3)
                    {
                        BattleState.playerName = Strings.get(70);
                        if (BattleState.faction1 == -1)
                        {
                            this.factionIndex[1] = 0;
                            this.factionIndex[0] = 0;
                        }
                    }
                    else
                    {
                        this.factionIndex[1] = 0;
                        this.factionIndex[0] = 0;
                    }
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.updateEvent(event))
                {
                    // The faction screen animates on every update, including while a skirmish
                    // loads.
                    tickAnimation();
                    // skirmish loading advances one step per update
                    if (this.menuMode == 3 && skirmishStep != -1)
                    {
                        // Step 0 resets the map, copies the difficulty, reads the chosen map and
                        // builds the layout. For map name desert the path is
                        // /res/skirmish/desert.sim.
                        if (skirmishStep == 0)
                        {
                            GameSettings.resetMap = true;
                            // The difficulty is copied here, so the opponent setup in step 2 uses
                            // the difficulty that was chosen when loading began.
                            savedDifficulty = (byte) this.difficulty;
                            Level.mapData = readResource("/res/skirmish/" + BattleState.mapName + ".sim");
                            Layout.build();
                            skirmishStep = 1;
                            stepStartTime = System.currentTimeMillis();
                            break;
                        }
                        // Step 1 starts the level. A ScriptException is only printed, and loading
                        // still moves on.
                        if (skirmishStep == 1)
                        {
                            try
                            {
                                Level.getInstance().start((byte) 1);
                            }
                            catch (ScriptException ex)
                            {
                                ex.printStackTrace();
                            }
                            skirmishStep = 2;
                            stepStartTime = System.currentTimeMillis();
                            break;
                        }
                        if (skirmishStep == 2)
                        {
                            // Step 2 fills the battle variables with both chosen factions and two
                            // fixed strings, then sets up the computer opponent with the saved
                            // difficulty and the map name.
                            BattleState.getInstance().getVariables().setInt(1, 3, BattleState.faction1);
                            BattleState.getInstance().getVariables().setInt(1, 4, BattleState.faction2);
                            BattleState.getInstance().getVariables().setString(0, 1, Strings.get(69));
                            BattleState.getInstance().getVariables().setString(0, 0, Strings.get(70));
                            Level.getInstance().game.opponent.setup(savedDifficulty, BattleState.mapName);
                            skirmishStep = 3;
                            stepStartTime = System.currentTimeMillis();
                            break;
                        }
                        // Steps 3 to 5 each wait one second. If step 3 begins at t, step 4 comes
                        // at t + 1000, step 5 at t + 2000 and step 6 at t + 3000; step 6 then
                        // enters state 13.
                        if (skirmishStep <= 5)
                        {
                            final long now;
                            if ((now = System.currentTimeMillis()) - stepStartTime >= 1000L)
                            {
                                skirmishStep++;
                                stepStartTime = now;
                            }
                            break;
                        }
                        if (skirmishStep == 6)
                        {
                            controller.notifyHandler((byte) 13);
                        }
                    }
                    break;
                }
                gameState.exitEvent(event);
                break;
            }
            case 25:
            {
                gameState.setName("Controller.STATE_MENU_MESSAGE");
                if (gameState.enterEvent(event))
                {
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 27:
            {
                gameState.setName("Controller.STATE_MENU_OFFLINE");
                if (gameState.enterEvent(event))
                {
                    // Entering the offline menu resets the campaign cursor, the game mode and the
                    // faction gate, so each path out of it starts clean.
                    campaignIndex = 0;
                    GameSettings.mode = 0;
                    pendingState = 0;
                    controller.setLayer((byte) 0, true);
                    controller.setLayer((byte) 4, true);
                    break;
                }
                // Leaving the offline menu drops the parsed campaign list.
                if (!gameState.updateEvent(event) && gameState.exitEvent(event))
                {
                    campaignList = null;
                }
                break;
            }
            case 28:
            {
                gameState.setName("Controller.STATE_MENU_OPTIONS");
                if (gameState.enterEvent(event))
                {
                    // On entry the sound label is built without saving; only a toggle writes the
                    // options record.
                    this.setSoundText(GameCanvas.soundOn, false);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 36:
            {
                gameState.setName("Controller.STATE_MENU_RESULT");
                if (gameState.enterEvent(event))
                {
                    // Entering the result screen first clears the layout and resets the scene. It
                    // then reads the finished battle's variables, which BattleState.reset clears
                    // on exit.
                    controller.setLayer((byte) 0, true);
                    Layout.clear();
                    Scene.reset();
                    final VariableTable variables = BattleState.getInstance().getVariables();
                    // resultWin is set only when the result type is nonzero, as a win when
                    // variable (3,20) names the player's side. With type 0 it keeps its previous
                    // value.
                    if (BattleState.getResultType() != 0)
                    {
                        if (variables.getInt(3, 20) == 1 && BattleState.getPlayerSide() == 1)
                        {
                            this.resultWin = true;
                        }
                        else if (variables.getInt(3, 20) == 2 && BattleState.getPlayerSide() == 2)
                        {
                            this.resultWin = true;
                        }
                        else
                        {
                            this.resultWin = false;
                        }
                    }
                    // Elapsed time is in seconds: 125 gives 2 minutes and 5 seconds.
                    final int elapsed = variables.getInt(1, 19);
                    this.resultMinutes = elapsed / 60;
                    this.resultSeconds = elapsed % 60;
                    // Sides are 1 and 2, while own and other are 0-based columns, so the player's
                    // figure always comes first. For player side 2, own is 1 and other is 0.
                    final int own = BattleState.getPlayerSide() - 1;
                    final int other = (own == 0) ? 1 : 0;
                    this.resultNames = new String[] { BattleState.getSideName(own + 1), null, BattleState.getSideName(other + 1) };
                    // values[row][0] holds side one and values[row][1] side two, read from
                    // adjacent pairs of variable slots, 17/18 first and 11/12 fourth.
                    final String[][] values = new String[6][2];
                    values[0][0] = String.valueOf(variables.getInt(1, 17));
                    values[0][1] = String.valueOf(variables.getInt(1, 18));
                    values[1][0] = String.valueOf(variables.getInt(1, 15));
                    values[1][1] = String.valueOf(variables.getInt(1, 16));
                    values[2][0] = String.valueOf(variables.getInt(1, 13));
                    values[2][1] = String.valueOf(variables.getInt(1, 14));
                    values[3][0] = String.valueOf(variables.getInt(1, 11));
                    values[3][1] = String.valueOf(variables.getInt(1, 12));
                    if (BattleState.getInstance() != null && BattleState.getInstance().getWorld() != null)
                    {
                        if (UnitStats.getTotal(BattleState.getFaction(1), 0) > -1)
                        {
                            // Integer percentage of the side's unit total: 3 out of 12 gives 25%.
                            final int percent = variables.getInt(1, 9) * 100 / UnitStats.getTotal(BattleState.getFaction(1), 0);
                            values[4][0] = String.valueOf(percent) + "%";
                        }
                        else
                        {
                            values[4][0] = "0%";
                        }
                        if (UnitStats.getTotal(BattleState.getFaction(2), 0) > -1)
                        {
                            final int percent = variables.getInt(1, 10) * 100 / UnitStats.getTotal(BattleState.getFaction(2), 0);
                            values[4][1] = String.valueOf(percent) + "%";
                        }
                        else
                        {
                            values[4][1] = "0%";
                        }
                    }
                    else
                    {
                        values[4][0] = "0%";
                        values[4][1] = "0%";
                    }
                    final int sideOneUnits = variables.getInt(1, 7);
                    final int sideTwoUnits = variables.getInt(1, 8);
                    final String unit = Strings.get(55);
                    values[5][0] = String.valueOf(sideOneUnits) + " " + unit;
                    values[5][1] = String.valueOf(sideTwoUnits) + " " + unit;
                    // Each result row is {player's value, ui_result image, other side's value}.
                    this.resultRows = new Object[6][3];
                    final Image resultImage = controller.get("ui_result");
                    this.resultRows[0] = new Object[] { values[0][own], resultImage, values[0][other] };
                    this.resultRows[1] = new Object[] { values[1][own], resultImage, values[1][other] };
                    this.resultRows[2] = new Object[] { values[2][own], resultImage, values[2][other] };
                    this.resultRows[3] = new Object[] { values[3][own], resultImage, values[3][other] };
                    this.resultRows[4] = new Object[] { values[4][own], resultImage, values[4][other] };
                    this.resultRows[5] = new Object[] { values[5][own], resultImage, values[5][other] };
                    break;
                }
                if (!gameState.updateEvent(event) && gameState.exitEvent(event))
                {
                    BattleState.reset();
                }
                break;
            }
            case 37:
            {
                gameState.setName("Controller.STATE_MENU_SINGLE_PLAYER");
                // The single-player state does nothing on entry. Its first update switches to mode
                // 3 and opens the faction screen.
                if (!gameState.enterEvent(event))
                {
                    if (gameState.updateEvent(event))
                    {
                        this.menuMode = 3;
                        controller.notifyHandler((byte) 20);
                        break;
                    }
                    gameState.exitEvent(event);
                }
                break;
            }
            case 38:
            {
                gameState.setName("Controller.STATE_MENU_EXIT");
                if (gameState.enterEvent(event))
                {
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 42:
            {
                gameState.setName("Controller.STATE_MENU_TUTORIAL");
                if (gameState.enterEvent(event))
                {
                    // Mode 1 means a tutorial level just ran, so its layout and scene are torn
                    // down when the tutorial menu comes back.
                    if (GameSettings.mode == 1)
                    {
                        Layout.clear();
                        Scene.reset();
                        Layout.dispose();
                    }
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 45:
            {
                gameState.setName("Controller.STATE_MENU_GOTO_URL");
                if (gameState.enterEvent(event))
                {
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 47:
            {
                gameState.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
                if (gameState.enterEvent(event))
                {
                    if (this.menuMode == 3)
                    {
                        // Mode 3 offers three rows (difficulties 2, 1, 0) and campaigns offer two
                        // (2 and 0), matching the key handler for state 47.
                        this.practiceLabels = new String[] { Strings.get(73), Strings.get(87), Strings.get(74) };
                    }
                    else
                    {
                        this.practiceLabels = new String[] { Strings.get(73), Strings.get(74) };
                    }
                    // The cursor restarts on the first row, difficulty 2.
                    this.practiceSelection[1] = 0;
                    this.practiceSelection[0] = 0;
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            case 50:
            {
                gameState.setName("Controller.STATE_MENU_CAMPAIGN");
                if (gameState.enterEvent(event))
                {
                    // Mode 2 marks campaign play. Progress comes from the record store. With no
                    // record yet, the defaults are saved as the first record; the Open-Campaign
                    // and Open-Mission application properties can override them, and a value that
                    // does not parse keeps the default.
                    GameSettings.mode = 2;
                    if (!loadCampaignProgress())
                    {
                        int level = campaignLevel;
                        int mission = campaignMission;
                        final String campaignProperty = MIDlet.instance.getAppProperty("Open-Campaign");
                        if (campaignProperty != null && !"".equals(campaignProperty))
                        {
                            try
                            {
                                level = Integer.parseInt(campaignProperty);
                            }
                            catch (Exception ex)
                            {
                                level = campaignLevel;
                            }
                        }
                        final String missionProperty = MIDlet.instance.getAppProperty("Open-Mission");
                        if (missionProperty != null && !"".equals(missionProperty))
                        {
                            try
                            {
                                mission = Integer.parseInt(missionProperty);
                            }
                            catch (Exception ex)
                            {
                                mission = campaignMission;
                            }
                        }
                        saveCampaignProgress(level, mission);
                    }
                    // The list is rebuilt on each entry, and only unlocked campaigns get labels.
                    campaignList = this.loadCampaignList();
                    final Vector names = new Vector();
                    final Enumeration elements = campaignList.elements();
                    while (elements.hasMoreElements())
                    {
                        final Campaign campaign = (Campaign) elements.nextElement();
                        if (campaign.unlocked)
                        {
                            names.addElement(campaign.name);
                        }
                    }
                    this.campaignLabels = new String[names.size()];
                    for (int i = 0; i < names.size(); ++i)
                    {
                        this.campaignLabels[i] = (String) names.elementAt(i);
                    }
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (gameState.updateEvent(event))
                {
                    // With campaigns off there is nothing to choose, so the first update goes
                    // straight to the mission list of the first entry.
                    if (campaignEnabled == 0)
                    {
                        currentCampaign = (Campaign) campaignList.elementAt(0);
                        this.fromCampaign = true;
                        controller.notifyHandler((byte) 51);
                    }
                    break;
                }
                gameState.exitEvent(event);
                break;
            }
            case 51:
            {
                gameState.setName("Controller.STATE_MENU_MISSION");
                if (gameState.enterEvent(event))
                {
                    // Entry resets the mission cursor and sets contentPage 6, so the content state
                    // shows a briefing next.
                    this.missionIndex = 0;
                    contentPage = 6;
                    final Vector names = new Vector();
                    final Enumeration elements = currentCampaign.missions.elements();
                    while (elements.hasMoreElements())
                    {
                        final Mission mission = (Mission) elements.nextElement();
                        if (mission.unlocked)
                        {
                            names.addElement(mission.name);
                        }
                    }
                    this.missionLabels = new String[names.size()];
                    for (int i = 0; i < names.size(); ++i)
                    {
                        this.missionLabels[i] = (String) names.elementAt(i);
                    }
                    controller.setLayer((byte) 0, true);
                    break;
                }
                if (!gameState.updateEvent(event))
                {
                    gameState.exitEvent(event);
                }
                break;
            }
            default:
                break;
        }
        if (gameState.enabled)
        {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the single options label from the sound option; when save is true it also writes
     * the options record.
     */
    private void setSoundText(final boolean soundOn, final boolean save)
    {
        // The label is string 29 followed by string 30 when sound is on, or string 31 when it is
        // off.
        final String label = Strings.get(29) + " " + (soundOn ? Strings.get(30) : Strings.get(31));
        this.optionLabels = new String[] { label };
        controller.setLayer((byte) 0, true);
        if (save)
        {
            saveOptions();
        }
    }

    /**
     * Record layout is three booleans in this order: started, sound, vibration; any reader must
     * use the same order. The store keeps one record, which is overwritten in place when present.
     */
    public static void saveOptions()
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeBoolean(GameCanvas.started);
            out.writeBoolean(GameCanvas.soundOn);
            out.writeBoolean(Options.vibration);
            final RecordStore store = RecordStore.openRecordStore("options", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            final byte[] record = bytes.toByteArray();
            if (records.hasNextElement())
            {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (IOException ex)
        {
            // Write and store errors are printed and otherwise ignored, and callers get no result.
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex2)
        {
            ex2.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex3)
        {
            ex3.printStackTrace();
        }
        catch (RecordStoreException ex4)
        {
            ex4.printStackTrace();
        }
    }

    public static void tickAnimation()
    {
        // The frame goes 0, 1, 2, 3, 0 on every second call, and layer 0 is flagged only when the
        // frame changes.
        if (++animTicks >= 2)
        {
            animFrame = ++animFrame % 4;
            controller.setLayer((byte) 0, true);
            animTicks = 0;
        }
    }

    /**
     * Splits on separator and drops empty fields, so "a,,b," gives {"a", "b"}. null gives null and
     * "" gives the shared empty array. Fields are not trimmed.
     */
    private static String[] splitCsv(final String text, final char separator)
    {
        if (text == null)
        {
            return null;
        }
        final int length = text.length();
        if (length == 0)
        {
            return emptyStrings;
        }
        final Vector fields = new Vector();
        int pos = 0;
        int start = 0;
        boolean inField = false;
        while (pos < length)
        {
            if (text.charAt(pos) == separator)
            {
                if (inField)
                {
                    fields.addElement(text.substring(start, pos));
                    inField = false;
                }
                ++pos;
                start = pos;
                continue;
            }
            inField = true;
            ++pos;
        }
        if (inField)
        {
            fields.addElement(text.substring(start, pos));
        }
        final String[] split = new String[fields.size()];
        for (int i = 0; i < fields.size(); ++i)
        {
            split[i] = (String) fields.elementAt(i);
        }
        return split;
    }

    /**
     * Stores the text and the return state in static fields and enters the message state, whose
     * key handler later goes to messageId.
     */
    public static void showMessage(final String messageText, final int messageId)
    {
        MenuScreen2.messageText = messageText;
        MenuScreen2.messageId = messageId;
        controller.notifyHandler((byte) 25);
    }

    /**
     * File layout: a signed count byte, then for each map four UTF strings followed by an int
     * length and that many bytes of image data. The strings go to entries 1 to 4 in file order and
     * the decoded image to entry 0.
     */
    private static Object[][] parseMapSummaries(final byte[] data) throws IOException
    {
        final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        final DataInputStream in = new DataInputStream(bytes);
        final byte count = in.readByte();
        final Object[][] summaries = new Object[count][5];
        for (int i = 0; i < count; ++i)
        {
            summaries[i][1] = in.readUTF();
            summaries[i][2] = in.readUTF();
            summaries[i][3] = in.readUTF();
            summaries[i][4] = in.readUTF();
            final int size = in.readInt();
            final byte[] icon = new byte[size];
            in.read(icon);
            summaries[i][0] = Image.createImage(icon, 0, size);
        }
        return summaries;
    }

    /**
     * Linear search of mapSummaries by map name, which returns null when no row matches.
     * mapSummaries must be set.
     */
    public static Object[] findRow(final String mapName)
    {
        for (int i = 0; i < mapSummaries.length; ++i)
        {
            if (mapName.equals(mapSummaries[i][1]))
            {
                return mapSummaries[i];
            }
        }
        return null;
    }

    // markers: 'I' sets imageTag, O/Y/R/G/B/W pick the colour, b/i/u the font style
    protected final Font setTextStyle(final Graphics graphics, final String markers)
    {
        this.imageTag = false;
        if (markers.indexOf('I') != -1)
        {
            this.imageTag = true;
        }
        // Colours are tried in the order O, Y, R, G, B, W, and the first marker present wins. With
        // none present, the graphics colour stays as it was.
        if (markers.indexOf('O') != -1)
        {
            graphics.setColor(-26368);
        }
        else if (markers.indexOf('Y') != -1)
        {
            graphics.setColor(-4523);
        }
        else if (markers.indexOf('R') != -1)
        {
            graphics.setColor(-52429);
        }
        else if (markers.indexOf('G') != -1)
        {
            graphics.setColor(-16711817);
        }
        else if (markers.indexOf('B') != -1)
        {
            graphics.setColor(-16776961);
        }
        else if (markers.indexOf('W') != -1)
        {
            graphics.setColor(-1);
        }
        // b, i and u map to the font styles, and they combine; "bu" gives bold underlined.
        int style = 0;
        if (markers.indexOf('b') != -1)
        {
            style = Font.STYLE_BOLD;
        }
        if (markers.indexOf('i') != -1)
        {
            style |= Font.STYLE_ITALIC;
        }
        if (markers.indexOf('u') != -1)
        {
            style |= Font.STYLE_UNDERLINED;
        }
        // Fonts are cached per style value, so at most 8 are created.
        final Object value = this.fontCache.get(new Integer(style));
        Font font;
        if (value == null)
        {
            // Styled text uses the small monospace face, unlike menuFont, which is the small
            // system face.
            font = Font.getFont(Font.FACE_MONOSPACE, style, Font.SIZE_SMALL);
            this.fontCache.put(new Integer(style), font);
        }
        else
        {
            font = (Font) value;
        }
        return font;
    }

    public static boolean saveCampaignProgress(final int level, final int mission)
    {
        // Progress only moves forward. With level 1 mission 2 stored, (1, 1) and (0, 5) return at
        // once without writing, while (1, 3) and (2, 0) are written. The result is true in every
        // case.
        if (level < campaignLevel)
        {
            return true;
        }
        if (level == campaignLevel && mission < campaignMission)
        {
            return true;
        }
        campaignLevel = level;
        campaignMission = mission;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Record layout is two ints, level then mission, the order loadCampaignProgress reads
            // them back in.
            out.writeInt(campaignLevel);
            out.writeInt(campaignMission);
            final RecordStore store = RecordStore.openRecordStore("campaign", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            final byte[] record = bytes.toByteArray();
            if (records.hasNextElement())
            {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex2)
        {
            ex2.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex3)
        {
            ex3.printStackTrace();
        }
        catch (RecordStoreException ex4)
        {
            ex4.printStackTrace();
        }
        return true;
    }

    /**
     * Returns true only when a record existed and was read into campaignLevel and campaignMission.
     * An empty store, created here if absent, gives false with both fields unchanged; errors are
     * printed and also give false.
     */
    private static boolean loadCampaignProgress()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore("campaign", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement())
            {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                campaignLevel = in.readInt();
                campaignMission = in.readInt();
                records.destroy();
                store.closeRecordStore();
                return true;
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (RecordStoreFullException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex2)
        {
            ex2.printStackTrace();
        }
        catch (RecordStoreException ex3)
        {
            ex3.printStackTrace();
        }
        catch (IOException ex4)
        {
            ex4.printStackTrace();
        }
        return false;
    }

    /**
     * Splits text on separator, trimming each part and keeping empty ones, so at least one element
     * always results; "a\r\n\r\nb" gives {"a", "", "b"}. separator must not be empty, or the loop
     * never advances.
     */
    private static Vector splitText(final String text, final String separator)
    {
        final Vector parts = new Vector();
        int beginIndex = 0;
        final int length = separator.length();
        int end;
        while ((end = text.indexOf(separator, beginIndex)) > -1)
        {
            final String part = text.substring(beginIndex, end).trim();
            beginIndex = end + length;
            parts.addElement(part);
        }
        parts.addElement(text.substring(beginIndex).trim());
        return parts;
    }

    /**
     * Index file format: one key=value per line, with blank lines and // lines skipped. A campaign
     * line opens a campaign, a mission line adds a mission to the latest campaign, and the other
     * keys fill fields of the latest mission. So mission lines must follow a campaign line, and
     * mission keys must follow a mission line. Values are the text after the first '=', trimmed.
     */
    private Vector loadCampaignList()
    {
        final byte[] data = (campaignEnabled == 0) ? readResource("/res/tutorial/index.txt") : readResource("/res/campaign/index.txt");
        final Vector lines = splitText(new String(data), "\r\n");
        final Vector vector = new Vector();
        Campaign campaign = null;
        Mission mission = null;
        int campaignCount = 0;
        int missionCount = 0;
        final Enumeration elements = lines.elements();
        while (elements.hasMoreElements())
        {
            final String line = (String) elements.nextElement();
            if (line.length() != 0 && !line.startsWith("//"))
            {
                if (line.startsWith("campaign"))
                {
                    campaign = new Campaign(this);
                    campaign.index = campaignCount;
                    // Campaigns up to campaignLevel are unlocked, so the unlocked ones always form
                    // the start of the list.
                    campaign.unlocked = (campaign.index <= campaignLevel);
                    ++campaignCount;
                    missionCount = 0;
                    campaign.name = line.substring(line.indexOf('=') + 1).trim();
                    vector.addElement(campaign);
                    continue;
                }
                if (line.startsWith("mission"))
                {
                    mission = new Mission(this);
                    campaign.missions.addElement(mission);
                    mission.index = missionCount;
                    // All missions of earlier campaigns are open, and in the current campaign
                    // those up to campaignMission. With campaignLevel 1 and campaignMission 2,
                    // campaign 0 is fully open and campaign 1 opens missions 0 to 2.
                    if (campaignLevel > campaign.index)
                    {
                        mission.unlocked = true;
                    }
                    else if (campaignLevel == campaign.index)
                    {
                        mission.unlocked = (mission.index <= campaignMission);
                    }
                    else if (campaign.unlocked && mission.index == 0)
                    {
                        mission.unlocked = true;
                    }
                    ++missionCount;
                    // Updated on each mission line, so it ends as the number of missions in the
                    // campaign.
                    campaign.missionCount = missionCount;
                    mission.name = line.substring(line.indexOf('=') + 1).trim();
                    continue;
                }
                if (line.startsWith("end.text"))
                {
                    // Begin and end texts may hold the two-character sequences backslash-r and
                    // backslash-n, which become real line breaks here.
                    mission.endText = replaceAll(line.substring(line.indexOf('=') + 1).trim(), "\\r", "\r");
                    mission.endText = replaceAll(mission.endText, "\\n", "\n");
                }
                else if (line.startsWith("begin.text"))
                {
                    mission.beginText = replaceAll(line.substring(line.indexOf('=') + 1).trim(), "\\r", "\r");
                    mission.beginText = replaceAll(mission.beginText, "\\n", "\n");
                }
                else if (line.startsWith("easy.map"))
                {
                    mission.easyMap = line.substring(line.indexOf('=') + 1).trim();
                }
                else if (line.startsWith("easy.script"))
                {
                    mission.easyScript = line.substring(line.indexOf('=') + 1).trim();
                }
                // The four keys above have no continue, so their lines fall through to these
                // tests. None of the later prefixes match those lines, so each line still sets one
                // field.
                if (line.startsWith("hard.map"))
                {
                    mission.hardMap = line.substring(line.indexOf('=') + 1).trim();
                    continue;
                }
                if (line.startsWith("hard.script"))
                {
                    mission.hardScript = line.substring(line.indexOf('=') + 1).trim();
                    continue;
                }
                if (line.startsWith("faction.1"))
                {
                    mission.faction1 = Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
                    continue;
                }
                if (line.startsWith("faction.2"))
                {
                    mission.faction2 = Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
                    continue;
                }
                if (line.startsWith("faction.briefing"))
                {
                    mission.briefing = line.substring(line.indexOf('=') + 1).trim();
                    continue;
                }
                if (line.startsWith("faction.epilogue"))
                {
                    mission.epilogue = line.substring(line.indexOf('=') + 1).trim();
                    continue;
                }
                if (line.startsWith("faction.name"))
                {
                    line.substring(line.indexOf('=') + 1).trim();
                }
            }
        }
        return vector;
    }

    /**
     * Reads the config file as sections headed by lines starting with #. The campaign_tutorial
     * section sets campaignEnabled, the splash section adds one comma-split entry per line to
     * Splash.entries, and the faction_name section collects faction names in order.
     */
    public static void loadConfig()
    {
        final byte[] data = readResource("/res/config.txt");
        final Enumeration elements = splitText(new String(data), "\r\n").elements();
        int section = 0;
        final Vector names = new Vector();
        while (elements.hasMoreElements())
        {
            final String line = (String) elements.nextElement();
            if (line.length() != 0 && !line.startsWith("//"))
            {
                if (line.startsWith("#campaign_tutorial"))
                {
                    // The section number is taken from campaignEnabled, which starts at 1. At 1
                    // the next lines go to case 1, where only the exact line campaign keeps
                    // campaigns on and any other line turns them off.
                    section = campaignEnabled;
                    continue;
                }
                if (line.startsWith("#splash"))
                {
                    section = 2;
                    continue;
                }
                if (line.startsWith("#faction_name"))
                {
                    section = 3;
                    continue;
                }
                switch (section)
                {
                    case 1:
                        if ("campaign".equals(line))
                        {
                            campaignEnabled = campaignOn;
                            break;
                        }
                        campaignEnabled = 0;
                        break;
                    case 2:
                    {
                        final String[] entry = splitCsv(line, ',');
                        Splash.entries.addElement(entry);
                        break;
                    }
                    case 3:
                        names.addElement(line);
                        break;
                    default:
                        break;
                }
                // factionNames is rebuilt after each non-comment line, so it always holds the
                // names gathered so far. Once any line is read it is at least an empty array.
                factionNames = new String[names.size()];
                final Enumeration collected = names.elements();
                int count = 0;
                while (collected.hasMoreElements())
                {
                    factionNames[count++] = (String) collected.nextElement();
                }
            }
        }
    }

    /**
     * index is a mission index, or -1 for the mission after currentMission; when the campaign lies
     * beyond campaignLevel, -1 means the stored campaignMission instead. An index past the last
     * mission returns to the campaign menu. When teardown is true, the running level is torn down
     * after state 17 is requested.
     */
    public static void startMission(final boolean teardown, int index)
    {
        if (index == -1)
        {
            // For a campaign within the reached level, the mission after currentMission is chosen
            // when there is one: with missions 0 to 3 and currentMission 1, index becomes 2. At
            // the last mission the index does not move.
            if (currentCampaign.index <= campaignLevel)
            {
                index = currentMission.index;
                if (currentCampaign.index <= campaignLevel && currentCampaign.missions.size() > index + 1)
                {
                    currentMission = (Mission) currentCampaign.missions.elementAt(index + 1);
                    ++index;
                }
                if (index >= currentCampaign.missionCount)
                {
                    controller.notifyHandler((byte) 50);
                    Layout.clear();
                    Scene.reset();
                    Layout.dispose();
                    return;
                }
            }
            else
            {
                index = campaignMission;
            }
        }
        // An explicit index, or the stored campaignMission, at or past the mission count returns
        // to the campaign menu and tears the level down.
        if (index >= currentCampaign.missionCount)
        {
            controller.notifyHandler((byte) 50);
            Layout.clear();
            Scene.reset();
            Layout.dispose();
            return;
        }
        currentMission = (Mission) currentCampaign.missions.elementAt(index);
        // Setting contentPage 6 and putting the mission's begin text in resultText makes the text
        // page show the briefing; launchSelected then loads the level.
        contentPage = 6;
        resultText = currentMission.beginText;
        controller.notifyHandler((byte) 17);
        if (teardown)
        {
            Layout.clear();
            Scene.reset();
            Layout.dispose();
        }
        GameSettings.mode = 2;
    }

    /**
     * Replaces every occurrence of target, scanning left to right without overlaps; target must not
     * be empty. A backslash-n pair replaced by a line feed turns "a\nb" typed in a file into two
     * lines.
     */
    private static String replaceAll(final String text, final String target, final String replacement)
    {
        int beginIndex = 0;
        final StringBuffer sb = new StringBuffer();
        final int length = target.length();
        int end;
        for (; (end = text.indexOf(target, beginIndex)) > -1; beginIndex = end + length)
        {
            sb.append(text.substring(beginIndex, end));
            sb.append(replacement);
        }
        sb.append(text.substring(beginIndex));
        return sb.toString();
    }

    /**
     * Reads a resource fully in 512-byte chunks through the class of GameCanvas.state, stopping
     * when read returns 0 or less. An IOException gives null.
     */
    public static byte[] readResource(final String path)
    {
        try
        {
            final InputStream in = GameCanvas.state.getClass().getResourceAsStream(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            final byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * header picks a 12-pixel row of the ui_header strip, shown through a 95 x 12 window at y 6: -1
     * draws no header, and -2 draws neither header nor top image. leftKey and rightKey pick rows of
     * the footer strips the same way, with -1 hiding that side. For example, row 2 draws the strip at
     * y 6 - 24 = -18.
     */
    public static void drawHeaderFooter(final Graphics graphics, final int header, final int leftKey, final int rightKey)
    {
        // The whole screen is filled first, so this call begins the menu drawing for a frame.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        if (header != -2)
        {
            graphics.drawImage(topImage, (Screen.width - topImage.getWidth()) / 2, 0, 0);
        }
        graphics.setColor(headerColor);
        if (header != -1 && header != -2)
        {
            final Image image = controller.get("ui_header");
            final int left = (Screen.width - image.getWidth()) / 2;
            graphics.setClip(left, 6, 95, 12);
            graphics.drawImage(image, left, 6 - header * 12, 0);
        }
        if (leftKey != -1)
        {
            graphics.setClip(0, 0, Screen.width, Screen.height);
            final Image image = controller.get("ui_btmL");
            graphics.drawImage(image, 0, Screen.height - image.getHeight(), 0);
            // Footer labels sit in a 54 x 12 window 17 pixels above the bottom. On a 208-pixel
            // screen top is 191, and leftKey 1 draws the strip at 179.
            final int top = Screen.height - 17;
            graphics.setClip(14, top, 54, 12);
            graphics.drawImage(footerLeftImage, 14, top - 12 * leftKey, 0);
        }
        if (rightKey != -1)
        {
            graphics.setClip(0, 0, Screen.width, Screen.height);
            final Image image = controller.get("ui_btmR");
            graphics.drawImage(image, Screen.width - image.getWidth(), Screen.height - image.getHeight(), 0);
            // The right label window ends 15 pixels in from the right edge: with width 176 and a
            // 60-pixel strip, left is 101.
            final int left = Screen.width - footerRightImage.getWidth() - 15;
            final int top = Screen.height - 17;
            graphics.setClip(left, top, 54, 12);
            graphics.drawImage(footerRightImage, left, top - rightKey * 12, 0);
        }
        // The clip is set back to the full screen so later drawing is not cut to the last footer
        // window.
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }

    public final void onShow(final byte state)
    {
        // Returning to the running level (state 13 with Level.state 1) unpauses the layout that
        // onHide paused. Layers 0 and 4 are flagged and a repaint is requested, and the music
        // restarts only while musicPlaying is set.
        if (state == 13 && Level.state == 1)
        {
            Layout.paused = false;
        }
        controller.setLayer((byte) 0, true);
        controller.setLayer((byte) 4, true);
        MIDlet.canvas.repaint();
        if (GameCanvas.musicPlaying)
        {
            GameCanvas.playMusic("bg.mid", 99);
        }
    }

    public void onHide(final byte state)
    {
        // Only a running level, state 13 with Level.state 1, is paused.
        if (state == 13 && Level.state == 1)
        {
            Layout.paused = true;
        }
        GameCanvas.stopSound();
        // Hiding clears the music flag and turns the sound option off.
        GameCanvas.musicPlaying = false;
        GameCanvas.soundOn = false;
    }

    /**
     * Subclasses draw the given layer for the given menu state.
     */
    public abstract boolean drawScreen(final Graphics graphics, final byte layer, final byte state);
}
