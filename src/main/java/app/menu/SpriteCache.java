package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.hud.Layout;
import core.GameCanvas;
import core.GameState;
import core.Handler;
import core.Renderer;
import game.Options;
import level.Level;

/**
 * The controller: runs the game's states, hands their events, keys and drawing to the screen that
 * shows them, and caches the images the screens draw.
 */
public final class SpriteCache extends GameState implements Handler, Renderer {
    public Hashtable images = new Hashtable();
    private MenuScreen menu;

    /**
     * Reads the options record, then opens the offline menu.
     */
    protected final void onUpdate() {
        try {
            final RecordStore store = RecordStore.openRecordStore("options", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                // The order MenuScreen2.saveOptions writes.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                GameCanvas.started = in.readBoolean();
                GameCanvas.soundOn = in.readBoolean();
                Options.vibration = in.readBoolean();
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        MenuScreen2.loadConfig();
        this.menu = new MenuScreen();
        this.notifyHandler((byte) 27);
        MenuScreen2.playBackgroundMusic();
    }

    /**
     * Goes to the given state on the next frame.
     */
    public final void notifyHandler(final byte state) {
        this.setNext(state, this);
        this.setRenderer(this);
    }

    /**
     * The cached image, loaded from /name.png on first use; null when there is no such image. A
     * name that starts with / names its own folder.
     */
    public final Image get(final String name) {
        Image image = (Image) this.images.get(name);
        if (image == null) {
            try {
                image = Image.createImage((name.startsWith("/") ? "" : "/") + name + ".png");
                this.images.put(name, image);
            }
            catch (Exception ex) {
                return null;
            }
        }
        return image;
    }

    public final void release(final String name) {
        this.images.remove(name);
    }

    public final boolean dispatch(final byte event, final byte state) {
        if (state == 13) {
            return Layout.current().handleStateEvents(event, state);
        }
        if (state == 16) {
            return this.endGame(event);
        }
        return this.menu.handleStateEvents(event, state);
    }

    public final boolean dispatch(final int keys, final byte state) {
        if (state == 13) {
            return Layout.current().handleKeys(keys, state);
        }
        return this.menu.handleKeys(keys, state);
    }

    public final void show(final byte state) {
        this.menu.onShow(state);
        if (state == 13 && Layout.current() != null) {
            Layout.current().redraw();
        }
    }

    public final void hide(final byte state) {
        this.menu.onHide(state);
    }

    public final void draw(final Graphics graphics, final byte layer, final byte state) {
        // The menu draws the loading screen of state 13 until the battle runs.
        if (state == 13 && (layer == 1 || Level.state == 1)) {
            if (layer == 1) {
                Layout.current().drawScreen(graphics, layer, state);
            }
            return;
        }
        this.menu.drawScreen(graphics, layer, state);
    }

    /**
     * State 16: after a campaign battle the mission's end page, saving the next mission as reached
     * after a victory; otherwise the offline menu.
     */
    private boolean endGame(final byte event) {
        this.setName("Controller.STATE_MENU_END_GAME");
        if (this.updateEvent(event)) {
            if (GameSettings.mode != 2) {
                this.notifyHandler((byte) 27);
                return true;
            }
            final Campaign campaign = MenuScreen2.currentCampaign;
            final Mission mission = MenuScreen2.currentMission;
            if (GameSettings.victory) {
                if (mission.index + 1 < campaign.missionCount) {
                    MenuScreen2.saveCampaignProgress(campaign.index, mission.index + 1);
                }
                else {
                    MenuScreen2.saveCampaignProgress(campaign.index + 1, 0);
                }
            }
            MenuScreen2.contentPage = 7;
            MenuScreen2.resultText = mission.endText;
            this.notifyHandler((byte) 17);
            return true;
        }
        return this.enterEvent(event) || this.exitEvent(event);
    }
}
