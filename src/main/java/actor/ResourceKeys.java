package actor;

/**
 * The sprite tables Actor reads, for the unit kinds and the factions of the shipped levels. Unit
 * tables are indexed by kind - 1, base tables by faction - 1.
 */
public final class ResourceKeys {
    public static final String ICON_PREFIX = "/100/icon";
    // Each kind: name code, width, height, x offset, y offset, shadow size (0 small, 1 medium, 2 flying).
    public static final int[] unitInfo = { 1, 16, 20, 0, 0, 0, 2, 24, 24, 0, 0, 1 };
    // Each kind: tiles left, right, up and down of the unit to draw again, layer mode, attack effect (1).
    public static final int[] layerOffsets = { -1, 1, -2, 1, 0, 1, 0, 0, -2, 2, -2, 1, 0, 1, 0, 0 };
    // By kind, row (0 idle, 1 moving, 2 attacking, 3 dying) and facing (0 up, clockwise to 7).
    public static final int[][][][] frameSeqs = new int[2][4][8][];
    public static final int idleTime = 400;
    public static final String bodyPrefix = "cc_body";
    public static final int bodyW = 32;
    public static final int bodyH = 32;
    public static final int bodyPartCount = 2;
    // A base is two body pieces side by side over its foot point.
    public static final int[][] bodyOffsets = { { -32, -32, 0, -32 }, { -32, -32, 0, -32 } };
    public static final int[][] bodyFrames = { { 0, 1 }, { 0, 1 } };
    // The training aura: frame width, height, then a position for each part.
    public static final String attackPrefix = "cc_aura";
    public static final int attackIndex = 1;
    public static final int attackPartCount = 2;
    public static final int[][] attackRect = { { 16, 16, -48, -24, 32, -24 }, { 16, 16, -48, -24, 32, -24 } };
    public static final int[][] attackFrames = { { 0, 1 }, { 0, 1 } };
    // Frame width, height, then the position of the base's gun and of its flare.
    public static final int[][] firingOffsets = { { 16, 16, -8, -48 }, { 16, 16, -8, -48 } };
    public static final int[][] flareOffsets = { { 16, 16, -8, -56 }, { 16, 16, -8, -56 } };
    public static final int[][] flareFrames = { { 0, 1 }, { 0, 1 } };
    // The hit effect on an attacked target.
    public static final int[][] fxFrames = { { 0, 1, 2 }, { 0, 1, 2 } };
    // Where a damaged base shows its damage images, one pair each.
    public static final int[][] damageOffsets = { { -28, -28, 8, -24 }, { -28, -28, 8, -24 } };

    static {
        // Each kind's sheet: eight idle frames, then two moving and two attacking frames for each
        // facing, then three dying frames.
        for (int kind = 0; kind < 2; ++kind) {
            for (int facing = 0; facing < 8; ++facing) {
                ResourceKeys.frameSeqs[kind][0][facing] = new int[] { facing };
                ResourceKeys.frameSeqs[kind][1][facing] = new int[] { 8 + 2 * facing, 9 + 2 * facing };
                ResourceKeys.frameSeqs[kind][2][facing] = new int[] { 24 + 2 * facing, 25 + 2 * facing };
                ResourceKeys.frameSeqs[kind][3][facing] = new int[] { 40, 41, 42 };
            }
        }
    }
}
