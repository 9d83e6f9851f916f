/*
 * Boots the game once for the whole class, so both tests share one running game and its menu
 * cursor. One test checks the cursor steps between five rows and wraps at both ends. The other
 * opens help and about, compares their text with UTF strings from the resources, and scrolls and
 * pages the help image.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import core.Host;

/**
 * The offline menu and the pages it opens, driven by keys on the real MIDlet.
 */
public class MenuTest {
    /**
     * Pixel distance the cursor moves per menu row.
     */
    private static final int ROW = 14;

    @BeforeClass
    public static void start() {
        Host.boot();
    }

    /**
     * Reads a single writeUTF-encoded string from the start of the resource, the text the menu
     * pages are compared against.
     */
    private static String page(final String name) throws Exception {
        return new DataInputStream(MenuTest.class.getResourceAsStream(name)).readUTF();
    }

    @Test
    public void offlineMenuShowsFiveItemsAndTheCursorWraps() {
        assertTrue(Host.log().contains("Controller.STATE_MENU_OFFLINE: enter"));
        final int cursor = Host.colorOf("ui_cursor");
        final int first = Host.rowOf(cursor, 0, 240);
        assertTrue(first > 0);
        Host.press(Host.UP);
        // UP from the first row wraps to the fifth row, four steps of ROW lower.
        assertEquals(first + 4 * ROW, Host.rowOf(cursor, 0, 240));
        Host.press(Host.DOWN);
        assertEquals(first, Host.rowOf(cursor, 0, 240));
        Host.press(Host.DOWN);
        assertEquals(first + ROW, Host.rowOf(cursor, 0, 240));
        Host.press(Host.UP);
        assertEquals(first, Host.rowOf(cursor, 0, 240));
    }

    @Test
    public void helpAndAboutShowTheirPagesAndScroll() throws Exception {
        Host.mark();
        // Two UPs from the first row wrap to the fourth item, the one that opens help.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await("Controller.STATE_MENU_CONTENT: update");
        // Help text is the resource string followed by two line breaks, while the about page at
        // the later check has three.
        assertEquals(page("/res/help.txt") + "\r\n\r\n", MenuScreen2.resultText);
        final int image = Host.colorOf("ui_help");
        Host.frames(2);
        final int top = Host.rowOf(image, 0, 240);
        assertTrue(top > 0);
        // Holding DOWN for 90 ms moves the image up without taking it off screen; holding UP for
        // 600 ms brings it back exactly to its first row, so scrolling stops at the top.
        Host.hold(Host.DOWN, 90);
        final int scrolled = Host.rowOf(image, 0, 240);
        assertTrue(scrolled < top && scrolled > 0);
        Host.hold(Host.UP, 600);
        assertEquals(top, Host.rowOf(image, 0, 240));
        // RIGHT pages the image off the screen entirely, so rowOf gives -1, and LEFT returns it to
        // the same row.
        Host.press(Host.RIGHT);
        assertEquals(-1, Host.rowOf(image, 0, 240));
        Host.press(Host.LEFT);
        assertEquals(top, Host.rowOf(image, 0, 240));
        Host.mark();
        Host.press(Host.SOFT_RIGHT);
        Host.await("Controller.STATE_MENU_OFFLINE: enter");
        Host.mark();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await("Controller.STATE_MENU_CONTENT: update");
        assertEquals(page("/res/about.txt") + "\r\n\r\n\r\n", MenuScreen2.resultText);
        Host.frames(2);
        assertTrue(Host.rowOf(Host.colorOf("ui_about"), 0, 240) > 0);
        Host.mark();
        Host.press(Host.SOFT_RIGHT);
        Host.await("Controller.STATE_MENU_OFFLINE: enter");
        Host.press(Host.DOWN);
    }
}
