/*
 * Appends two malformed lines to a copied campaign script, runs the game in a child process and
 * checks its log. The log must report the first bad line and still show the battle's events after
 * world setup.
 */
package level;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import core.Host;

/**
 * A campaign level whose script has malformed lines still starts, and runs its other lines.
 */
public class ScriptErrorTest {
    @Test
    public void malformedLineIsReportedAndTheLevelStarts() throws Exception {
        final File classes = Host.copyClasses();
        // Opening in append mode keeps the existing lines, which must still run.
        final FileOutputStream script = new FileOutputStream(new File(classes, "res/campaign/c1e.dat"), true);
        // "march" is no verb, so parse's search runs off its verb array and that line is dropped
        // as well, but only the first bad line is named in the message.
        script.write("4 unit 99 0 0\n4 march 1 2\n".getBytes());
        script.close();
        final String log = Host.child(classes, null, "-5", "w300", "-5", "w300", "-5", "w300", "-5", "w500", "-5", "w6000");
        assertTrue(log, log.contains("ScriptException: malformed script line: 4 unit 99 0 0"));
        // An event shown after world setup proves the level went on past the error.
        assertTrue(log, log.indexOf("pushEventFromQueueToDisplay") > log.indexOf("STATE_GAME_INIT_WORLD: enter"));
    }
}
