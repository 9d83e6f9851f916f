package app.hud;

/**
 * An input event a panel may be told of; MiniMap takes none.
 */
public final class InputEvent {
}
