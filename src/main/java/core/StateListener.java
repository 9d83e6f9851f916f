package core;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that takes the state events of the states it knows and draws them.
 */
public interface StateListener {
    boolean handleStateEvents(byte event, byte state);

    boolean drawScreen(Graphics graphics, byte layer, byte state);

    void onShow(byte state);

    void onHide(byte state);
}
