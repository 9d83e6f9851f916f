package script.runtime.core.vm.exec.error;

/**
 * Stand-in for the level script runtime's error (README, stand-ins): a script line it cannot run.
 */
public final class ScriptException extends Exception {
    public ScriptException(final String message) {
        super(message);
    }
}
