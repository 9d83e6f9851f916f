/*
 * Keeps a static queue of HUD notices and shows a few of them at once in a clipped strip near the
 * left edge, above the bottom of the screen. Callers post notices through addEvent, which reuses a
 * pooled HudEvent when one exists and appends it to the pending list. update runs once per frame:
 * it ages the shown notices, removes the first finished one when its type matches TYPE, and moves
 * the oldest pending notice into view one 18-pixel row past the last. paint draws the shown
 * notices and, while any reports stacked, marks the tiles beneath for redraw. loadStep step 0
 * builds the static lists and dispose clears them, so a reload through resetLoading and loadStep
 * is needed before the queue is used again.
 */
package app.hud;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import actor.TrainingConfig;
import app.menu.SpriteCache;
import core.GameCanvas;
import core.Screen;

public final class EventQueueView extends BasePanel
{
    public static final short TYPE;
    private int left;
    private int top;
    private int height;
    private int bottom;
    /**
     * Notices currently drawn, oldest first. pushNextEvent appends to the end and uses the last
     * element as the anchor for the next one.
     */
    private static Vector activeEvents;
    /**
     * Notices waiting to be shown, taken from the front in the order addEvent appended them.
     */
    private static Vector pendingEvents;
    /**
     * Spare HudEvent objects that addEvent reuses before it allocates a new one.
     */
    private static Vector pooledEvents;
    /**
     * Counts loadStep calls since resetLoading. Only the values 0, 10 and 20 do any work.
     */
    private static int stepCount;
    /**
     * Scratch list that update fills with notices to remove. They are removed after the loop, so
     * indexing into activeEvents during the loop never skips an element.
     */
    private Vector removedEvents;

    static {
        TYPE = HudEvent.TYPE;
        activeEvents = new Vector();
        pendingEvents = new Vector();
        EventQueueView.pooledEvents = new Vector();
        EventQueueView.stepCount = 0;
    }

    public EventQueueView() {
        this.left = 2;
        // top sits 103 pixels above the screen bottom and bottom sits 54 pixels above top, which
        // is three 18-pixel rows. The strip therefore runs from bottom down to top; with a
        // 320-pixel screen, top is 217 and bottom is 163.
        this.top = Screen.height - 80 - 23;
        this.height = 54;
        this.bottom = this.top - this.height;
        this.removedEvents = new Vector();
    }

    /**
     * Restarts loadStep from step 0. The counter stays at 20 once loading ends, so this is needed
     * before loading again.
     */
    public static void resetLoading() {
        EventQueueView.stepCount = 0;
    }

    // Loads resources one step per call; returns true once loading is complete.
    public static boolean loadStep() {
        // Calls whose count is not 0, 10 or 20 only advance the counter, so loading finishes on
        // the 21st call after a reset.
        switch (EventQueueView.stepCount) {
            case 0: {
                EventQueueView.activeEvents = new Vector();
                EventQueueView.pendingEvents = new Vector();
                EventQueueView.pooledEvents = new Vector();
                break;
            }
            // Fetches sprites e1 to e6 into the cache ahead of use.
            case 10: {
                for (int i = 0; i < 6; ++i) {
                    ((SpriteCache)GameCanvas.state).get("e" + (i + 1));
                }
                break;
            }
            case 20: {
                final Image image = ((SpriteCache)GameCanvas.state).get("ico");
                // Split the icon strip into 16x16 images
                for (int i = 0; i < 6; ++i) {
                    final Image icon = Image.createImage(16, 16);
                    // Shifting the strip left by 16 * i puts icon i at the origin; for example,
                    // i = 2 draws at x = -32.
                    icon.getGraphics().drawImage(image, -(i << 4), 0, Graphics.TOP | Graphics.LEFT);
                    ((SpriteCache)GameCanvas.state).images.put("ico" + (i + 1), icon);
                }
                ((SpriteCache)GameCanvas.state).release("ico");
                // Returns before the increment, so the counter stays at 20 until resetLoading.
                return true;
            }
        }
        ++EventQueueView.stepCount;
        return false;
    }

    public final void update() {
        this.removedEvents.removeAllElements();
        boolean finished = false;
        for (int i = 0; i < EventQueueView.activeEvents.size(); ++i) {
            final HudEvent hudEvent = (HudEvent)EventQueueView.activeEvents.elementAt(i);
            hudEvent.update();
            // Only the first finished event per frame is considered, and it is removed only when
            // it is of the type that ends (TYPE).
            if (!finished && hudEvent.isDone()) {
                finished = true;
                if (hudEvent.type == EventQueueView.TYPE) {
                    this.removedEvents.addElement(hudEvent);
                    this.refreshArea();
                }
            }
        }
        // Removal waits until after the update loop so that no shown notice is skipped by the
        // index.
        for (int j = 0; j < this.removedEvents.size(); ++j) {
            EventQueueView.activeEvents.removeElement(this.removedEvents.elementAt(j));
        }
        // With fewer than three notices shown, one pending notice enters per frame.
        final int size = EventQueueView.activeEvents.size();
        if (size < 3) {
            if (EventQueueView.pendingEvents.size() > 0) {
                this.refreshArea();
                this.pushNextEvent();
            }
        }
        else if (finished && size == 3 && EventQueueView.pendingEvents.size() > 0) {
            this.refreshArea();
            this.pushNextEvent();
        }
        this.removedEvents.removeAllElements();
    }

    /**
     * Moves the front pending notice to the end of activeEvents. It is placed one 18-pixel row
     * past the last shown notice, or at top when none is shown.
     */
    private void pushNextEvent() {
        Screen.log("pushEventFromQueueToDisplay");
        if (EventQueueView.pendingEvents.size() > 0) {
            final HudEvent hudEvent = (HudEvent)EventQueueView.pendingEvents.elementAt(0);
            if (hudEvent != null) {
                HudEvent last = null;
                try {
                    if (!EventQueueView.activeEvents.isEmpty()) {
                        last = (HudEvent)EventQueueView.activeEvents.lastElement();
                    }
                }
                catch (NoSuchElementException ex) {}
                if (last != null) {
                    hudEvent.x = this.left;
                    // When the last notice is stacked, both its y and its endY are offset by one
                    // row. Otherwise setTop positions the newcomer from the last notice's y.
                    if (last.stacked) {
                        hudEvent.y = last.y + 18;
                        hudEvent.endY = last.endY + 18;
                    }
                    else {
                        hudEvent.setTop(last.y + 18);
                    }
                }
                else {
                    hudEvent.x = this.left;
                    hudEvent.y = this.top;
                    hudEvent.setTop(this.top);
                }
                // The shown notices are repositioned before the newcomer joins the list. The
                // newcomer is repositioned only after it has its place and start time.
                for (int i = 0; i < EventQueueView.activeEvents.size(); ++i) {
                    ((HudEvent)EventQueueView.activeEvents.elementAt(i)).reposition();
                }
                // The start time is stamped when the notice moves into view, not when addEvent
                // posted it.
                hudEvent.shownAt = System.currentTimeMillis();
                hudEvent.reposition();
                EventQueueView.activeEvents.addElement(hudEvent);
                // removeElement finds the same object at the front of the list, so the notice is
                // never in both lists at the next update.
                EventQueueView.pendingEvents.removeElement(hudEvent);
            }
        }
        Screen.log("pushEventFromQueueToDisplay end");
    }

    public final void paint(final Graphics graphics) {
        // The clip spans from bottom down to top and is 67 pixels wide, so anything drawn outside
        // the strip is cut off.
        graphics.setClip(this.left, this.bottom, 67, this.height);
        boolean sliding = false;
        for (int i = 0; i < EventQueueView.activeEvents.size(); ++i) {
            final HudEvent hudEvent = (HudEvent)EventQueueView.activeEvents.elementAt(i);
            hudEvent.draw(graphics);
            // Any stacked notice makes paint mark the area dirty, so the tiles under it are
            // redrawn on the next frame as well.
            if (hudEvent.stacked && !sliding) {
                sliding = true;
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the strip.
        graphics.setClip(0, 0, Screen.width, Screen.height);
        if (sliding) {
            this.refreshArea();
        }
    }

    // Marks the tiles under the event area for redraw.
    private void refreshArea() {
        // Addition binds tighter than the shift, so each edge is (pixel + offset) >> 4, a 16-pixel
        // tile index. For example, left 2 with camX 30 gives tile 2.
        TrainingConfig.get().dirtyRegion(this.left + TrainingConfig.camX >> 4, this.bottom + TrainingConfig.camY >> 4, this.left + 67 + TrainingConfig.camX >> 4, this.bottom + this.height + TrainingConfig.camY >> 4);
    }

    public static void addEvent(final int type, final int icon, final int label, final int duration, final int color) {
        HudEvent hudEvent = null;
        // Reuses the front pooled object, reset with the new values, instead of allocating a new
        // one.
        if (EventQueueView.pooledEvents.size() > 0) {
            hudEvent = (HudEvent)EventQueueView.pooledEvents.elementAt(0);
            EventQueueView.pooledEvents.removeElement(hudEvent);
            hudEvent.reset(type, icon, label, duration, color);
        }
        else {
            hudEvent = new HudEvent(type, icon, label, duration, color);
        }
        if (hudEvent != null) {
            EventQueueView.pendingEvents.addElement(hudEvent);
        }
    }

    /**
     * After dispose the static lists are null. addEvent, update and paint then fail until loadStep
     * step 0 rebuilds the lists.
     */
    public final void dispose() {
        EventQueueView.activeEvents.removeAllElements();
        EventQueueView.activeEvents = null;
        EventQueueView.pendingEvents.removeAllElements();
        EventQueueView.pendingEvents = null;
        EventQueueView.pooledEvents.removeAllElements();
        EventQueueView.pooledEvents = null;
        this.removedEvents.removeAllElements();
        this.removedEvents = null;
    }
}
