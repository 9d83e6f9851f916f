package level;

import java.util.Vector;

import actor.ActorTable;
import actor.UnitStats;
import app.menu.MenuScreen2;
import game.Rules;
import game.Scene;
import script.runtime.core.data.VariableTable;
import script.runtime.core.vm.Script;
import script.runtime.core.vm.exec.error.ScriptException;

/**
 * The level being played: its map and script files as read, its variables and its clock.
 */
public final class Level {
    public static byte[] mapData;
    public static byte[] scriptData;
    // 1 while a battle runs.
    public static int state;
    private static final Level instance = new Level();
    public Scene game = new Scene();
    public VariableTable variables = new VariableTable();
    // The local player's side.
    public int side = 1;
    private int clock;
    private Script script;

    public static Level getInstance() {
        return Level.instance;
    }

    /**
     * Builds the battle's tables from the map, then starts the script. A map that names its own
     * script runs that one. A malformed script line throws after the rest of the script is loaded,
     * so the level still starts.
     */
    public final void start(final byte side) throws ScriptException {
        this.side = side;
        this.clock = 0;
        this.variables = new VariableTable();
        final Vector lines = Level.lines(Level.mapData);
        ActorTable.load(lines);
        UnitStats.load(lines);
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            if ("var".equals(line[0])) {
                this.variables.setInt(Integer.parseInt(line[1]), Integer.parseInt(line[2]), Integer.parseInt(line[3]));
            }
            else if ("script".equals(line[0])) {
                Level.scriptData = MenuScreen2.readResource(line[1]);
            }
        }
        this.script = new Script(this.variables);
        this.script.load(Level.scriptData);
    }

    /**
     * One battle frame of ms milliseconds: the clock, in seconds at (1, 19), the script lines now
     * due, and the battle's own rules.
     */
    public final void tick(final int ms) {
        this.clock += ms;
        this.variables.setInt(1, 19, this.clock / 1000);
        this.script.run(this.clock / 1000);
        Rules.step(ms);
    }

    /**
     * The lines of a level file, each split at its spaces; blank lines and lines starting with //
     * are left out.
     */
    public static Vector lines(final byte[] data) {
        final Vector lines = new Vector();
        if (data == null) {
            return lines;
        }
        final String text = new String(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            final String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && !line.startsWith("//")) {
                final Vector words = new Vector();
                int from = 0;
                while (from < line.length()) {
                    int to = line.indexOf(' ', from);
                    if (to == -1) {
                        to = line.length();
                    }
                    if (to > from) {
                        words.addElement(line.substring(from, to));
                    }
                    from = to + 1;
                }
                final String[] array = new String[words.size()];
                words.copyInto(array);
                lines.addElement(array);
            }
        }
        return lines;
    }
}
