package core;

/**
 * Receives the events of a GameState. Both methods return false when the state is not handled, so
 * the caller can fall back to the state-independent handler (-1).
 */
public interface Handler {
    // event 1 enter, 2 update, 3 exit
    boolean dispatch(byte event, byte state);

    // phase 1 key-down, 2 key-release
    boolean dispatch(int keys, byte state);
}
