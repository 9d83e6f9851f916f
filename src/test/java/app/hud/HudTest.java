package app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

import actor.BattleState;
import actor.TrainingConfig;
import core.Host;
import level.Level;
import menu.MapMenu;

/**
 * The HUD of the first campaign mission, driven by the battle keys: what the bottom panel shows
 * for a base, a building and a unit, the unit lists, the top bar, the events and the minimap.
 */
public class HudTest {
    // Pixels of the colour in the screen rectangle from (x0, y0) to (x1, y1), excluded.
    private static int count(final int rgb, final int x0, final int y0, final int x1, final int y1) {
        final BufferedImage screen = Host.screen();
        int count = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    ++count;
                }
            }
        }
        return count;
    }

    private static int count(final String image, final int x0, final int y0, final int x1, final int y1) {
        return count(Host.colorOf(image), x0, y0, x1, y1);
    }

    // How far the colour runs to the right from (x, y).
    private static int run(final int rgb, final int x, final int y) {
        int length = 0;
        while ((Host.screen().getRGB(x + length, y) & 0xffffff) == rgb) {
            ++length;
        }
        return length;
    }

    private static void second(final int second) {
        Host.until(new Host.Check() { public boolean ok() { return BattleState.now() >= second; } });
        Host.frames(2);
    }

    private static void keys(final int key, final int times) {
        for (int i = 0; i < times; ++i) {
            Host.press(key);
        }
    }

    @Test
    public void hudShowsWhatIsSelectedTheStocksTheEventsAndTheMinimap() throws Exception {
        Host.boot();
        keys(Host.FIRE, 5);
        Host.until(new Host.Check() { public boolean ok() { return Level.state == 1; } });
        // The cursor starts on the own base: fire shows its training queue.
        second(3);
        Host.press(Host.FIRE);
        Host.frames(2);
        assertTrue(count("100/icon1", 67, 275, 83, 291) > 0 && count("100/icon2", 74, 295, 90, 311) > 0);
        assertTrue(count("emptyq", 93, 295, 170, 311) > 0);
        final int trained = run(0x66ee77, 87, 286);
        // The top bar: 150+12 iron, 80+6 steam, 3/20 population, in 4 px glyphs.
        assertEquals(6 * 4, count("f_white", 52, 7, 96, 8));
        assertEquals(4 * 4, count("f_orange", 112, 7, 156, 8));
        assertEquals(4 * 4, count("f_green", 172, 7, 205, 8));
        second(6);
        assertTrue(run(0x66ee77, 87, 286) > trained);
        final int timer = run(0xff0000, 62, 16);
        assertEquals(0, run(0x00ff00, 145, 16));
        // The upgrading steam well on the left: its upgrade bar.
        keys(Host.LEFT, 5);
        keys(Host.UP, 2);
        Host.press(Host.FIRE);
        Host.frames(2);
        assertTrue(count(0xff4444, 64, 266, 184, 280) > 0);
        assertTrue(run(0x5599ff, 87, 296) >= 20);
        // Four events at once: three rows, the fourth after the first leaves.
        second(8);
        final Vector active = (Vector) Host.field(EventQueueView.class, "activeEvents");
        assertEquals(3, active.size());
        assertTrue(count("e2", 2, 163, 69, 217) > 0 && count("e4", 2, 163, 69, 217) > 0 && count("e5", 2, 163, 69, 217) == 0);
        // The own units, then control group 2 with its number at the left.
        Host.press(35);
        Host.frames(2);
        assertTrue(count("100/icon1", 73, 268, 168, 285) >= 2 * 256 && count("100/icon2", 73, 268, 168, 285) == 256);
        assertTrue(count(0x20e040, 73, 285, 168, 287) >= 3 * 32);
        Host.press(50);
        Host.frames(10);
        assertTrue(count("100/icon1", 73, 268, 168, 285) == 256 && count("ctrlgrp_num", 4, 269, 9, 285) > 0);
        second(11);
        assertTrue(count("e5", 2, 163, 69, 217) > 0 && count("e2", 2, 163, 69, 217) == 0);
        // The mine taken at second 12: its income and level.
        second(12);
        keys(Host.RIGHT, 10);
        Host.press(Host.FIRE);
        Host.frames(2);
        assertTrue(count("100/icon6", 76, 283, 92, 299) > 0 && count("f_lvl", 144, 285, 152, 293) > 0);
        // +3: the sign and one digit.
        assertEquals(2 * 20, count(Host.colorOf("f_white"), 99, 293, 114, 298));
        // The minimap: 0 and the right soft key close it where the view is, 6 moves the view.
        final int camX = TrainingConfig.camX;
        Host.press(42);
        Host.frames(2);
        assertTrue(count("mm_top", 54, 48, 240, 54) > 0 && count(0x666666, 60, 54, 240, 234) > 0 && count(0xffcc00, 60, 54, 240, 234) > 0);
        Host.press(48);
        Host.press(42);
        Host.press(Host.SOFT_RIGHT);
        Host.frames(2);
        assertEquals(camX, TrainingConfig.camX);
        assertEquals(0, count("mm_top", 54, 48, 240, 54));
        Host.press(42);
        Host.press(54);
        Host.frames(2);
        assertEquals(480, TrainingConfig.camX);
        assertEquals(240, TrainingConfig.camY);
        assertEquals(120, MapMenu.instance.x);
        assertEquals(0, count("mm_top", 54, 48, 240, 54));
        assertTrue(count(0xffcc00, 217, 284, 234, 300) > 0);
        // Back to the bottom left, where unit 2 stands; its panel until it dies.
        Host.press(42);
        Host.press(55);
        keys(Host.RIGHT, 5);
        keys(Host.DOWN, 3);
        second(18);
        Host.press(Host.FIRE);
        Host.frames(2);
        assertTrue(count("avatar1", 16, 268, 54, 306) > 0 && count(0xff4444, 64, 266, 184, 280) > 0);
        assertTrue(count("f_att", 94, 285, 102, 293) > 0 && count("f_def", 139, 285, 147, 293) > 0);
        assertEquals(40, run(0x20e040, 16, 312));
        second(21);
        assertEquals(13, run(0xff9020, 16, 312));
        assertEquals(7 * 4, count("f_white", 52, 7, 96, 8));
        assertTrue(run(0xff0000, 62, 16) > timer);
        second(25);
        assertEquals(0, count("avatar1", 16, 268, 54, 306));
    }
}
