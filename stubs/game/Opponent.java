package game;

/**
 * Stand-in for the computer opponent (README, stand-ins). The opponent's own play is not in this
 * source; this one keeps the difficulty and the map it is given and does nothing in the battle.
 */
public final class Opponent {
    public byte difficulty;
    public String mapName;

    public final void setup(final byte difficulty, final String mapName) {
        this.difficulty = difficulty;
        this.mapName = mapName;
    }
}
