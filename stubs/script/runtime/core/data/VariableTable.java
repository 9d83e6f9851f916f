package script.runtime.core.data;

/**
 * Stand-in for the level script runtime's variables (README, stand-ins): numbered tables of ints
 * and of strings, each entry addressed by (table, index). A new table holds 0 and null.
 */
public final class VariableTable {
    private final int[][] ints = new int[8][64];
    private final String[][] strings = new String[8][64];

    public final int getInt(final int table, final int index) {
        return this.ints[table][index];
    }

    public final void setInt(final int table, final int index, final int value) {
        this.ints[table][index] = value;
    }

    public final String getString(final int table, final int index) {
        return this.strings[table][index];
    }

    public final void setString(final int table, final int index, final String value) {
        this.strings[table][index] = value;
    }

    // The live ints of one table.
    public final int[] table(final int table) {
        return this.ints[table];
    }
}
