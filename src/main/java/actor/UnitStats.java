package actor;

import java.util.Vector;

/**
 * The buildings' table: 0 and 1 are the sides' bases, 2 and up the buildings on the strips. A
 * building's stats: 0 side, 1 kind (9 to 13; 11 steam, 12 iron), 2 status (1 engaged, 5 destroyed,
 * 2 and 6 held by side 1, 3 and 7 by side 2, 6 and 7 upgrading), 3 health of a base or the signed
 * progress on a strip, 4 slot state, 6 upgrade percent, 7 level. Raw stats belong to a faction's
 * base: 0 max health, 1 width, 2 height, 5 defence.
 */
public final class UnitStats {
    private static short[][] stats = new short[0][];
    private static short[][] raw = new short[0][];

    /**
     * Reads the basetype, base and strip lines of a map (Level.lines); the bases come first, side
     * 1's before side 2's.
     */
    public static void load(final Vector lines) {
        final Vector buildings = new Vector();
        final Vector strips = new Vector();
        UnitStats.raw = new short[3][6];
        for (int i = 0; i < lines.size(); ++i) {
            final String[] line = (String[]) lines.elementAt(i);
            if ("basetype".equals(line[0])) {
                final short[] raw = UnitStats.raw[Integer.parseInt(line[1])];
                raw[0] = Short.parseShort(line[2]);
                raw[1] = Short.parseShort(line[3]);
                raw[2] = Short.parseShort(line[4]);
                raw[5] = Short.parseShort(line[5]);
            }
            else if ("base".equals(line[0])) {
                buildings.addElement(new short[] { (short) (buildings.size() + 1), Short.parseShort(line[1]), 0, Short.parseShort(line[4]), 0, 0, 0, 0 });
            }
            else if ("strip".equals(line[0])) {
                strips.addElement(new short[] { Short.parseShort(line[1]), Short.parseShort(line[2]), Short.parseShort(line[3]), 0, 0, 0, 0, 0 });
            }
        }
        for (int i = 0; i < strips.size(); ++i) {
            buildings.addElement(strips.elementAt(i));
        }
        UnitStats.stats = new short[buildings.size()][];
        buildings.copyInto(UnitStats.stats);
    }

    public static short stat(final int id, final int k) {
        return (id < 0 || id >= UnitStats.stats.length) ? 0 : UnitStats.stats[id][k];
    }

    public static void set(final int id, final int k, final int value) {
        UnitStats.stats[id][k] = (short) value;
    }

    // The raw stat of a faction's base; 0 for a code that is no faction.
    public static short rawStat(final int code, final int k) {
        return (code < 0 || code >= UnitStats.raw.length) ? 0 : UnitStats.raw[code][k];
    }

    public static boolean isActive(final int id) {
        return id >= 0 && id < UnitStats.stats.length && UnitStats.stats[id][2] != 5;
    }

    /**
     * k 0: the buildings on the strips, which either faction may hold; -1 before a map is read.
     */
    public static int getTotal(final int faction, final int k) {
        return UnitStats.stats.length == 0 ? -1 : UnitStats.stats.length - 2;
    }
}
