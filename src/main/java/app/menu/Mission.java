package app.menu;

/**
 * One mission of a campaign: its texts, its level files for each difficulty, its factions and the
 * images of its briefing and end pages.
 */
public final class Mission {
    public int index;
    public boolean unlocked;
    public String name;
    public String beginText;
    public String endText;
    public String easyMap;
    public String easyScript;
    public String hardMap;
    public String hardScript;
    public int faction1;
    public int faction2;
    public String briefing;
    public String epilogue;

    public Mission(final MenuScreen2 menu) {
    }
}
