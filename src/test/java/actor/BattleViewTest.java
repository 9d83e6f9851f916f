package actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.menu.World;
import core.Host;
import level.Level;
import menu.MapMenu;

/**
 * The first campaign mission as the player sees it: the map, the buildings and units, what the
 * script makes them do, and the map cursor.
 */
public class BattleViewTest {
    private static final int GRASS = 0x3a7d2c;
    private static final int ROAD = 0x8b6b3d;

    private static int pixel(final int mapX, final int mapY) {
        return Host.screen().getRGB(mapX - TrainingConfig.camX, mapY - TrainingConfig.camY) & 0xffffff;
    }

    private static boolean shows(final String image) {
        return Host.rowOf(Host.colorOf(image), 0, 240) >= 0;
    }

    // Waits for the battle clock, then for the frame to be drawn.
    private static void second(final int second) {
        Host.until(new Host.Check() { public boolean ok() { return BattleState.now() >= second; } });
        Host.frames(2);
    }

    private static int facing(final Actor actor) {
        return ((Short) Host.field(actor, "direction")).intValue();
    }

    @Test
    public void battleDrawsItsMapActorsAndCursor() throws Exception {
        Host.boot();
        for (int i = 0; i < 4; ++i) {
            Host.press(Host.FIRE);
        }
        Host.press(Host.FIRE);
        Host.until(new Host.Check() { public boolean ok() { return Level.state == 1; } });
        second(1);
        // The view over side 1's base: terrain, the base, a held steam well's icon, units and shadows.
        assertEquals(560 - 120, TrainingConfig.camY);
        assertEquals(GRASS, pixel(60, 500));
        assertEquals(ROAD, pixel(60, 568));
        assertTrue(shows("100/cc_body11") && shows("st_d") && shows("100/u11") && shows("shadow_s"));
        final Actor walker = (Actor) World.units.elementAt(3);
        final Actor attacker = (Actor) World.units.elementAt(0);
        second(4);
        assertEquals(4, walker.state);
        assertEquals(5, facing(walker));
        assertTrue(shows("100/cc_aura11"));
        // The neutral mine is being taken: its capture bar fills red.
        second(5);
        assertEquals(0xff0000, pixel(224 + 5, 528 - 27));
        Host.until(new Host.Check() { public boolean ok() { return walker.posX < 288 && walker.posX > 240; } });
        assertEquals(6, facing(walker));
        Host.until(new Host.Check() { public boolean ok() { return walker.state == 2 && walker.posX == 232; } });
        Host.frames(2);
        // Where the walker was, the map shows again.
        assertEquals(GRASS, pixel(265, 550));
        second(9);
        assertEquals(8, attacker.state);
        assertEquals(1, facing(attacker));
        Host.until(new Host.Check() { public boolean ok() { return shows("100/fx1"); } });
        // Unit 4 hits side 1's base from second 10 to 18: the hit shows on every attack cycle.
        Host.until(new Host.Check() { public boolean ok() { return shows("100/fx2"); } });
        Host.until(new Host.Check() { public boolean ok() { return !shows("100/fx2"); } });
        Host.until(new Host.Check() { public boolean ok() { return shows("100/fx2"); } });
        assertTrue(BattleState.now() < 18);
        second(15);
        assertTrue(shows("100/cc_damage011"));
        Host.until(new Host.Check() { public boolean ok() { return walker.state == 64; } });
        Host.until(new Host.Check() { public boolean ok() { return walker.state == 1; } });
        assertFalse(walker.active);
        second(21);
        assertFalse(shows("100/cc_aura11"));
        // The cursor moves a tile a press; near the view's edge the view scrolls instead.
        final int x = MapMenu.instance.x;
        Host.press(Host.RIGHT);
        assertEquals(x + 16, MapMenu.instance.x);
        while (MapMenu.instance.x < 216) {
            Host.press(Host.RIGHT);
        }
        assertEquals(40, TrainingConfig.camX);
        Host.press(Host.RIGHT);
        assertEquals(216, MapMenu.instance.x);
        assertEquals(56, TrainingConfig.camX);
        assertEquals(GRASS, pixel(56 + 236, 500));
        // Up to side 2's base, hit below half its health.
        while (TrainingConfig.camX < 360) {
            Host.tap(Host.RIGHT);
        }
        while (TrainingConfig.camY > 100) {
            Host.tap(Host.UP);
        }
        Host.frames(3);
        assertTrue(shows("100/cc_body22") && shows("100/cc_damage022"));
        // The own unit that died left the own units and its control group.
        final Actor lost = (Actor) World.units.elementAt(2);
        second(25);
        Host.until(new Host.Check() { public boolean ok() { return lost.state == 1; } });
        assertFalse(World.pending.contains(lost) || World.lanes[2].contains(lost));
        assertEquals(5, World.units.size());
        // At the map's left edge the cursor comes to the view's left column; down moves it there.
        while (MapMenu.instance.x >= 16) {
            Host.tap(Host.LEFT);
        }
        final int y = MapMenu.instance.y;
        final int camY = TrainingConfig.camY;
        Host.press(Host.DOWN);
        assertEquals(y + 16, MapMenu.instance.y);
        assertEquals(camY, TrainingConfig.camY);
    }
}
