package actor;

import java.util.Vector;

/**
 * The units' table. Columns from 16777216 up are the unit's own: 0 x, 1 y (pixels), 2 and 3 the
 * order target, 4 side, 5 kind, 6 status (4 alive), 7 equipment (-1 none), 8 health, 9 linked
 * target (-1 none, a unit id or 256 + building id). Lower columns are its kind's: 0 icon, 4 max
 * health, 13 defence, 18 attack, 20 attack hold in ms, 21 aim type.
 */
public final class ActorTable {
    private static final int OWN = 16777216;
    private static short[][] units = new short[0][];
    private static short[][] kinds = new short[0][];
    private static String[] names = new String[0];
    static int sideOneCount;

    /**
     * Reads the kind and unit lines of a map (Level.lines). Units are numbered in file order, side
     * 1 first.
     */
    public static void load(final Vector lines) {
        final Vector units = new Vector();
        final Vector kinds = new Vector();
        final Vector names = new Vector();
        ActorTable.sideOneCount = 0;
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            if ("kind".equals(line[0])) {
                final short[] kind = new short[22];
                kind[0] = Short.parseShort(line[3]);
                kind[4] = Short.parseShort(line[4]);
                kind[13] = Short.parseShort(line[5]);
                kind[18] = Short.parseShort(line[6]);
                kind[20] = Short.parseShort(line[7]);
                kind[21] = Short.parseShort(line[8]);
                kinds.addElement(kind);
                names.addElement(line[2]);
            }
            else if ("unit".equals(line[0])) {
                final short x = Short.parseShort(line[3]);
                final short y = Short.parseShort(line[4]);
                final short side = Short.parseShort(line[2]);
                units.addElement(new short[] { x, y, x, y, side, Short.parseShort(line[1]), 4, -1, Short.parseShort(line[5]), -1 });
                if (side == 1) {
                    ++ActorTable.sideOneCount;
                }
            }
        }
        ActorTable.units = new short[units.size()][];
        units.copyInto(ActorTable.units);
        ActorTable.kinds = new short[kinds.size()][];
        kinds.copyInto(ActorTable.kinds);
        ActorTable.names = new String[names.size()];
        names.copyInto(ActorTable.names);
    }

    public static short get(final int id, final int column) {
        if (id < 0 || id >= ActorTable.units.length) {
            return -1;
        }
        if (column >= ActorTable.OWN) {
            return ActorTable.units[id][column - ActorTable.OWN];
        }
        return ActorTable.kinds[ActorTable.units[id][5] - 1][column];
    }

    public static void set(final int id, final int column, final short value) {
        ActorTable.units[id][column - ActorTable.OWN] = value;
    }

    // Clears the unit's orders: no link, and it stays where it stands.
    public static void reset(final int id) {
        ActorTable.units[id][9] = -1;
        ActorTable.units[id][2] = ActorTable.units[id][0];
        ActorTable.units[id][3] = ActorTable.units[id][1];
    }

    // The unit is gone.
    public static void release(final int id) {
        ActorTable.units[id][6] = 0;
    }

    public static boolean isValid(final int id) {
        return ActorTable.get(id, ActorTable.OWN + 6) == 4;
    }

    // Column 1 is the name of the unit's kind.
    public static Object getObject(final int id, final int column) {
        return column == 1 ? ActorTable.names[ActorTable.units[id][5] - 1] : null;
    }

    // Each faction has its own set of twenty icons.
    public static int iconFor(final int code, final int icon) {
        return (code - 1) * 20 + icon;
    }
}
