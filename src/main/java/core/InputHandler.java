package core;

/**
 * A screen that takes the keys of the states it knows.
 */
public interface InputHandler {
    boolean handleKeys(int keys, byte state);
}
