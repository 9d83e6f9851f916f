package script.runtime.core.vm;

import java.util.Vector;

import actor.ActorTable;
import actor.UnitStats;
import app.hud.EventQueueView;
import app.menu.World;
import level.Level;
import script.runtime.core.data.VariableTable;
import script.runtime.core.vm.exec.error.ScriptException;

/**
 * Stand-in for the level script runtime (README, stand-ins). A script is text, a line each, which
 * runs once when the battle clock reaches its second:
 *   second var table index value          an int of the level's variables
 *   second unit id column value           a unit's own column (0 to 9)
 *   second building id stat value         a building's stat (0 to 7)
 *   second event type icon label ms color a HUD event
 */
public final class Script {
    private final VariableTable variables;
    private final Vector lines = new Vector();

    public Script(final VariableTable variables) {
        this.variables = variables;
    }

    /**
     * Keeps the well-formed lines; when there was a malformed one, throws for the first of them
     * once all are read.
     */
    public final void load(final byte[] data) throws ScriptException {
        final Vector lines = Level.lines(data);
        String error = null;
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            try {
                this.lines.addElement(Script.parse(line));
            }
            catch (Exception ex) {
                if (error == null) {
                    final StringBuffer text = new StringBuffer("malformed script line:");
                    for (int j = 0; j < line.length; ++j) {
                        text.append(' ').append(line[j]);
                    }
                    error = text.toString();
                }
            }
        }
        if (error != null) {
            throw new ScriptException(error);
        }
    }

    // Second, verb (0 var, 1 unit, 2 building, 3 event), then the verb's numbers.
    private static int[] parse(final String[] line) {
        final String[] verbs = { "var", "unit", "building", "event" };
        final int[] sizes = { 5, 5, 5, 7 };
        int verb = 0;
        while (!verbs[verb].equals(line[1])) {
            ++verb;
        }
        if (line.length != sizes[verb]) {
            throw new IllegalArgumentException();
        }
        final int[] parsed = new int[line.length];
        parsed[1] = verb;
        for (int i = 0; i < line.length; ++i) {
            if (i != 1) {
                parsed[i] = Integer.parseInt(line[i]);
            }
        }
        final int[] limits = { 8, World.units.size(), World.props.size() };
        final int[] columns = { 64, 10, 8 };
        if (verb < 3 && (parsed[2] < 0 || parsed[2] >= limits[verb] || parsed[3] < 0 || parsed[3] >= columns[verb])) {
            throw new IllegalArgumentException();
        }
        return parsed;
    }

    // Runs the lines whose second has come, in file order.
    public final void run(final int second) {
        for (int i = 0; i < this.lines.size(); ++i) {
            final int[] line = (int[]) this.lines.elementAt(i);
            if (line[0] < 0 || line[0] > second) {
                continue;
            }
            switch (line[1]) {
                case 0:
                    this.variables.setInt(line[2], line[3], line[4]);
                    break;
                case 1:
                    ActorTable.set(line[2], 16777216 + line[3], (short) line[4]);
                    break;
                case 2:
                    UnitStats.set(line[2], line[3], line[4]);
                    break;
                default:
                    EventQueueView.addEvent(line[2], line[3], line[4], line[5], line[6]);
                    break;
            }
            // A line that ran is marked by a negative second.
            line[0] = -1;
        }
    }
}
