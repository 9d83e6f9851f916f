package app.hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.ActorTable;
import actor.BattleState;
import actor.TrainingConfig;
import app.menu.GameSettings;
import app.menu.SpriteCache;
import app.menu.World;
import core.GameCanvas;
import core.GameState;
import core.InputHandler;
import core.Screen;
import core.StateListener;
import game.Scene;
import level.Level;
import logic.SlotIndex;
import menu.MapMenu;

/**
 * The battle screen, state 13: loads the HUD while the loading screen shows, then steps the battle
 * each frame and draws the map, the actors, the cursor and the HUD panels. Panels pushed over the
 * HUD take the keys while they are on top.
 */
public final class Layout implements InputHandler, StateListener {
    public static boolean paused;
    private static Layout current;
    // The last battle built, which dispose releases.
    private static Layout built;
    public BasePanel activePanel;
    private final Vector stack = new Vector();
    HudPanel hud;
    private MiniMap miniMap;
    private EventQueueView events;
    private boolean hudLoaded;
    private boolean miniMapLoaded;
    private boolean eventsLoaded;
    private boolean redrawAll;
    private Actor selected;
    // Bit 1 and 2: that side's base is training.
    private int training;

    public static Layout current() {
        return Layout.current;
    }

    /**
     * Builds the battle from Level.mapData: the map, the World's actors, the HUD panels and the
     * cursor, over side 1's base.
     */
    public static void build() {
        final TrainingConfig map = TrainingConfig.get();
        map.load(Level.mapData);
        final Vector lines = Level.lines(Level.mapData);
        Scene.reset();
        short units = 0;
        short buildings = 0;
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            if ("unit".equals(line[0])) {
                final Actor unit = new Actor(units++, true);
                World.units.addElement(unit);
                if ("1".equals(line[2])) {
                    World.pending.addElement(unit);
                }
                final int group = Integer.parseInt(line[6]);
                if (group > 0) {
                    World.lanes[group].addElement(unit);
                }
            }
            else if ("base".equals(line[0]) || "strip".equals(line[0])) {
                ++buildings;
            }
        }
        // Bases are buildings 0 and 1, strips follow in file order.
        for (short id = 0; id < buildings; ++id) {
            World.props.addElement(new Actor(id, false));
        }
        BasePanel.loadStep = 0;
        MiniMap.resetLoading();
        EventQueueView.resetLoading();
        final Layout layout = new Layout();
        layout.hud = new HudPanel();
        // The HUD keeps no selection or group number from an earlier battle.
        layout.hud.clear();
        layout.events = new EventQueueView();
        layout.activePanel = layout.hud;
        Layout.current = layout;
        Layout.built = layout;
        Layout.paused = false;
        new MapMenu().moveTo(map.viewWidth >> 1, map.viewHeight >> 1);
    }

    // Ends the battle view; the HUD no longer shows anything.
    public static void clear() {
        Layout.current = null;
    }

    // Releases what the last battle loaded.
    public static void dispose() {
        if (Layout.built != null) {
            Layout.built.hud.releaseSprites();
            MiniMap.releaseImages();
            Layout.built.events.dispose();
            Layout.built = null;
        }
    }

    public final void push(final BasePanel panel) {
        this.stack.addElement(this.activePanel);
        this.activePanel = panel;
        TrainingConfig.get().setActive(true);
    }

    public final void pop() {
        this.activePanel = (BasePanel) this.stack.lastElement();
        this.stack.removeElement(this.activePanel);
        this.redraw();
    }

    // Draws the whole battle view again on the next frame.
    public final void redraw() {
        this.redrawAll = true;
    }

    public final boolean handleStateEvents(final byte event, final byte state) {
        final GameState controller = GameCanvas.state;
        controller.setName("Controller.STATE_GAME_INIT_WORLD");
        if (controller.enterEvent(event)) {
            controller.setLayer((byte) 0, true);
            return true;
        }
        if (controller.updateEvent(event)) {
            if (Level.state != 1) {
                this.load();
            }
            else if (!Layout.paused) {
                this.step();
            }
            return true;
        }
        return controller.exitEvent(event);
    }

    // One loading step of each panel per frame; the battle runs once all are done.
    private void load() {
        this.hudLoaded = this.hudLoaded || HudPanel.preloadStep();
        this.miniMapLoaded = this.miniMapLoaded || MiniMap.loadStep();
        this.eventsLoaded = this.eventsLoaded || EventQueueView.loadStep();
        if (this.hudLoaded && this.miniMapLoaded && this.eventsLoaded) {
            // The minimap places its overlay by the frame images it has just loaded.
            this.miniMap = new MiniMap(TrainingConfig.get());
            Level.state = 1;
            this.redraw();
            GameCanvas.state.setLayer((byte) 1, false);
            this.step();
        }
    }

    /**
     * One battle frame: the level's clock, script and rules, then every actor at its place in the
     * tables, then the panels. A winner ends the battle.
     */
    private void step() {
        Level.getInstance().tick(GameCanvas.frameTime);
        final TrainingConfig map = TrainingConfig.get();
        for (int id = 0; id < World.units.size(); ++id) {
            final Actor unit = (Actor) World.units.elementAt(id);
            final int x = ActorTable.get(id, 16777216);
            final int y = ActorTable.get(id, 16777217);
            final boolean moved = unit.active && (x != unit.posX || y != unit.posY);
            if (moved) {
                this.markActor(unit);
                unit.setDirection(Layout.facing(x - unit.posX, y - unit.posY));
            }
            unit.moveTo(x, y, moved);
            if (moved) {
                this.markActor(unit);
                map.refreshSlot(id);
            }
        }
        // A building's status and a base's training change what is drawn around it; the view is
        // drawn again then, so nothing of the old look stays.
        boolean changed = false;
        for (int id = 0; id < World.props.size(); ++id) {
            final Actor building = (Actor) World.props.elementAt(id);
            building.moveTo(building.getMapX(), building.getMapY(), false);
            changed = building.hasStatusChanged() || changed;
        }
        final int training = (SlotIndex.hasSlot(1) ? 1 : 0) | (SlotIndex.hasSlot(2) ? 2 : 0);
        if (changed || training != this.training) {
            this.training = training;
            map.dirty = true;
        }
        this.hud.update();
        this.events.update();
        this.miniMap.update();
        if (BattleState.getResultType() != 0) {
            GameSettings.victory = BattleState.getResultType() == BattleState.getPlayerSide();
            ((SpriteCache) GameCanvas.state).notifyHandler((byte) 36);
        }
    }

    private void markActor(final Actor actor) {
        TrainingConfig.get().dirtyRegion((actor.posX >> 4) + actor.boundLeft, (actor.posY >> 4) + actor.boundTop, (actor.posX >> 4) + actor.boundRight, (actor.posY >> 4) + actor.boundBottom);
    }

    // The facing of a step: 0 up, then clockwise to 7 up-left.
    private static byte facing(final int dx, final int dy) {
        if (dx == 0) {
            return (byte) (dy < 0 ? 0 : 4);
        }
        if (dy == 0) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (dx > 0) {
            return (byte) (dy < 0 ? 1 : 3);
        }
        return (byte) (dy < 0 ? 7 : 5);
    }

    public final boolean drawScreen(final Graphics graphics, final byte layer, final byte state) {
        final TrainingConfig map = TrainingConfig.get();
        if (this.redrawAll) {
            this.redrawAll = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            map.dirty = true;
            this.hud.reset();
        }
        graphics.setClip(0, 0, map.viewWidth, map.viewHeight);
        if (this.activePanel == this.hud) {
            map.drawMap(graphics);
            for (int i = 0; i < World.units.size(); ++i) {
                ((Actor) World.units.elementAt(i)).labelDrawn = false;
            }
            for (int i = 0; i < World.props.size(); ++i) {
                ((Actor) World.props.elementAt(i)).labelDrawn = false;
                ((Actor) World.props.elementAt(i)).paint(graphics, TrainingConfig.camX, TrainingConfig.camY);
            }
            for (int i = 0; i < World.units.size(); ++i) {
                ((Actor) World.units.elementAt(i)).paint(graphics, TrainingConfig.camX, TrainingConfig.camY);
            }
            for (int i = 0; i < World.units.size(); ++i) {
                ((Actor) World.units.elementAt(i)).paintAttack(graphics);
            }
            MapMenu.instance.paint(graphics);
        }
        graphics.setClip(0, 0, Screen.width, Screen.height);
        this.events.paint(graphics);
        this.hud.paint(graphics);
        this.miniMap.paint(graphics);
        return true;
    }

    /**
     * The battle keys. A panel over the HUD takes them; otherwise the digits show a control group,
     * # the own units and * the minimap, fire selects what is under the cursor and the directions
     * move it.
     */
    public final boolean handleKeys(final int keys, final byte state) {
        if (this.activePanel != this.hud) {
            return this.activePanel.handleKeys(keys);
        }
        if ((keys & 1) != 1 || Level.state != 1) {
            return true;
        }
        for (int group = 1; group <= 9; ++group) {
            if (GameCanvas.isKeyDown(512 << group)) {
                this.hud.selectGroup(group, World.lanes);
                return true;
            }
        }
        if (GameCanvas.isKeyDown(524288)) {
            this.hud.setList(World.pending, false);
        }
        else if (GameCanvas.isKeyDown(1048576)) {
            this.miniMap.show();
        }
        else if (GameCanvas.isKeyDown(16)) {
            this.selectAtCursor();
        }
        else if (GameCanvas.isKeyDown(1)) {
            MapMenu.instance.step(0, -1);
        }
        else if (GameCanvas.isKeyDown(2)) {
            MapMenu.instance.step(0, 1);
        }
        else if (GameCanvas.isKeyDown(4)) {
            MapMenu.instance.step(-1, 0);
        }
        else if (GameCanvas.isKeyDown(8)) {
            MapMenu.instance.step(1, 0);
        }
        return true;
    }

    // Selects the unit, or else the building, under the cursor; an own base also shows its queue.
    private void selectAtCursor() {
        final int x = TrainingConfig.camX + MapMenu.instance.x - 8;
        final int y = TrainingConfig.camY + MapMenu.instance.y - 8;
        Actor found = Layout.find(World.units, x, y);
        if (found == null) {
            found = Layout.find(World.props, x, y);
        }
        if (this.selected != null) {
            this.selected.selected = false;
        }
        this.selected = found;
        if (found == null) {
            this.hud.clear();
            return;
        }
        found.select();
        if (!found.isUnit && found.id == BattleState.getPlayerSide() - 1) {
            this.hud.showTraining();
        }
    }

    private static Actor find(final Vector actors, final int x, final int y) {
        for (int i = 0; i < actors.size(); ++i) {
            final Actor actor = (Actor) actors.elementAt(i);
            if (actor.active && actor.intersects(x, y, 16, 16)) {
                return actor;
            }
        }
        return null;
    }

    public final void onShow(final byte state) {
    }

    public final void onHide(final byte state) {
    }
}
