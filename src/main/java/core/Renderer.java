package core;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the layers of a GameState and hears when the canvas is shown or hidden.
 */
public interface Renderer {
    void show(byte state);

    void hide(byte state);

    void draw(Graphics graphics, byte layer, byte state);
}
