/*
 * Drives a per-frame state machine: handlers and renderers are queued with setNext and setRenderer
 * and swapped in on the next switchState call, which the canvas loop makes each frame. A switch
 * sends exit (3) to the old handler and enter (1) to the new one. Every frame then sends update
 * (2) and forwards the key-down and key-up masks. A handler that rejects an event for its state
 * receives it again with state -1. Rendering draws only the layers whose bits are set in
 * pendingMask, and layers marked with once=true are dropped after they are drawn. Subclasses
 * supply onUpdate, which GameCanvas runs when it creates the state.
 */
package core;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {
    /**
     * Guards the next* fields, which setNext and setRenderer write while switchState reads them.
     */
    private Object lock;
    protected Hashtable entries;
    public boolean enabled;
    private boolean entered;
    private boolean logPending;
    private String stateName;
    private byte currentState;
    private Handler currentHandler;
    private Renderer currentRenderer;
    private byte nextState;
    private Handler nextHandler;
    private Renderer nextRenderer;
    public int index;
    private int maxLayers;
    /**
     * Layers to drop from pendingMask after each render. Bits are cleared only on a state switch.
     */
    private int dirtyMask;
    /**
     * Layers that render will draw; bit n stands for layer n.
     */
    private int pendingMask;
    private int layerBit;

    protected abstract void onUpdate();

    public GameState() {
        this.lock = new Object();
        this.entries = new Hashtable();
        this.enabled = false;
        this.entered = false;
        this.logPending = false;
        this.maxLayers = 6;
        this.layerBit = 1;
        this.currentState = 0;
        this.nextState = 0;
    }

    public final void removeEntry(final String key) {
        this.entries.remove(key);
    }

    protected final void setNext(final byte nextState, final Handler nextHandler) {
        synchronized (this.lock) {
            this.nextState = nextState;
            this.nextHandler = nextHandler;
        }
    }

    /**
     * The renderer is taken only when switchState also finds a next handler, and it becomes null
     * if none was set. Set it before the switch that takes the handler.
     */
    protected final void setRenderer(final Renderer nextRenderer) {
        synchronized (this.lock) {
            this.nextRenderer = nextRenderer;
        }
    }

    public final void switchState() {
        if (this.nextHandler != null) {
            synchronized (this.lock) {
                Screen.log("Changing State");
                Screen.instance().flush();
                // Both masks are cleared, so no layer from the old state is drawn until the new
                // state marks its own.
                this.pendingMask = (this.dirtyMask = 0);
                this.logPending = true;
                this.notifyHandler((byte)3);
                GameCanvas.markFrame();
                this.currentState = this.nextState;
                this.currentHandler = this.nextHandler;
                this.notifyHandler((byte)1);
                this.currentRenderer = this.nextRenderer;
                this.nextHandler = null;
                this.nextRenderer = null;
            }
        }
        this.notifyHandler((byte)2);
        // Key masks are dispatched with codes 1 and 2 and then cleared, so each press reaches one
        // update only.
        if (GameCanvas.keyDownMask > 0) {
            this.currentHandler.dispatch(1, this.currentState);
            GameCanvas.keyDownMask = 0;
        }
        if (GameCanvas.keyReleasedMask > 0) {
            this.currentHandler.dispatch(2, this.currentState);
            GameCanvas.keyReleasedMask = 0;
        }
    }

    // Falls back to the state-independent handler (-1) when the current state does not handle the event.
    private void notifyHandler(final byte event) {
        if (this.currentHandler != null) {
            this.entered = true;
            if (!this.currentHandler.dispatch(event, this.currentState)) {
                this.entered = true;
                this.currentHandler.dispatch(event, (byte)(-1));
            }
        }
    }

    public final boolean enterEvent(final byte event) {
        if (event == 1) {
            this.logTransition(event);
            return true;
        }
        return false;
    }

    public final boolean updateEvent(final byte event) {
        if (event == 2) {
            this.logTransition(event);
            return true;
        }
        return false;
    }

    public final boolean exitEvent(final byte event) {
        if (event == 3) {
            this.logTransition(event);
            return true;
        }
        return false;
    }

    /**
     * Stores the name only once after each handler dispatch, while entered is true. Later calls
     * are ignored until the next dispatch.
     */
    public final void setName(final String stateName) {
        if (this.entered) {
            this.entered = false;
            this.stateName = stateName;
        }
    }

    private void logTransition(final byte event) {
        // Transitions are logged only after a state switch. The first update log clears the flag,
        // so later updates stay silent.
        if (this.logPending) {
            if (event == 1) {
                Screen.log(this.stateName + ": enter");
            }
            else if (event == 3) {
                Screen.log(this.stateName + ": exit");
            }
            else if (event == 2) {
                this.logPending = false;
                Screen.log(this.stateName + ": update");
            }
        }
    }

    /**
     * Sets how many layers render scans; the default is 6.
     */
    public final void resetLayers(final int count) {
        this.maxLayers = count;
    }

    public final void show() {
        if (this.currentRenderer == null) {
            return;
        }
        this.currentRenderer.show(this.currentState);
    }

    public final void hide() {
        if (this.currentRenderer == null) {
            return;
        }
        this.currentRenderer.hide(this.currentState);
    }

    public final void render(final Graphics graphics) {
        if (this.currentRenderer == null) {
            return;
        }
        for (byte layer = 0; layer < this.maxLayers; ++layer) {
            // Example: pendingMask 5 draws layers 0 and 2. Layers at or beyond maxLayers are never
            // drawn.
            if ((this.pendingMask >> layer & this.layerBit) == 1) {
                this.currentRenderer.draw(graphics, layer, this.currentState);
            }
        }
        this.pendingMask &= ~this.dirtyMask;
    }

    /**
     * once=true also sets the dirtyMask bit, so the layer is dropped after the next render.
     * once=false sets only the pending bit, so the layer is drawn every frame unless its dirtyMask
     * bit was already set earlier in this state.
     */
    public final void setLayer(final byte layer, final boolean once) {
        if (once) {
            this.dirtyMask |= 1 << layer;
        }
        else {
            this.dirtyMask |= 0 << layer;
        }
        this.pendingMask |= 1 << layer;
    }
}
