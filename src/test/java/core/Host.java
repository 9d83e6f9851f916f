package core;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: boots core.MIDlet in MicroEmulator without a window, once per test JVM (each test
 * class runs in a JVM of its own), and drives it by keys as a player does. The debug output is kept
 * so tests can wait for what the game logs.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final StringBuffer log = new StringBuffer();
    private static int mark;

    public static void boot(final String... extra) {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(final int b) {
                out.write(b);
                Host.log.append((char) b);
            }
        }, true));
        // The host prints exceptions in drawing to the error stream: they are logged too.
        System.setErr(System.out);
        final String[] args = new String[extra.length + 6];
        args[0] = "--resizableDevice";
        args[1] = "240";
        args[2] = "320";
        args[3] = "--appclassloader";
        args[4] = "system";
        System.arraycopy(extra, 0, args, 5, extra.length);
        args[args.length - 1] = "core.MIDlet";
        org.microemu.app.Headless.main(args);
        Host.await("Controller.STATE_MENU_OFFLINE: update");
        // The menu lays out its rows when it is first drawn; keys wait for that.
        Host.until(new Check() { public boolean ok() { return Host.screen() != null && Host.rowOf(Host.colorOf("ui_top"), 0, 240) == 0; } });
    }

    // Presses and releases a key on the game's canvas, each once the game loop has taken it.
    public static void press(final int key) {
        MIDlet.canvas.keyPressed(key);
        Host.until(new Check() { public boolean ok() { return GameCanvas.keyDownMask == 0; } });
        Host.frames(1);
        MIDlet.canvas.keyReleased(key);
        Host.frames(2);
    }

    // Presses and releases a key without waiting after it, for long runs of presses.
    public static void tap(final int key) {
        MIDlet.canvas.keyPressed(key);
        Host.until(new Check() { public boolean ok() { return GameCanvas.keyDownMask == 0; } });
        MIDlet.canvas.keyReleased(key);
    }

    // Keeps a key down for ms milliseconds.
    public static void hold(final int key, final long ms) {
        MIDlet.canvas.keyPressed(key);
        Host.sleep(ms);
        MIDlet.canvas.keyReleased(key);
        Host.frames(2);
    }

    public static void frames(final int count) {
        Host.sleep(count * 45L);
    }

    public static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Starts a new part of the log, which await reads.
    public static void mark() {
        Host.mark = Host.log.length();
    }

    public static String log() {
        return Host.log.substring(Host.mark);
    }

    // Waits up to 60 s for the text in the log since the mark; fails when it does not come.
    public static void await(final String text) {
        Host.until(new Check() { public boolean ok() { return Host.log().indexOf(text) != -1; } });
    }

    public interface Check {
        boolean ok();
    }

    public static void until(final Check check) {
        final long end = System.currentTimeMillis() + 60000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; log since mark:\n" + Host.log());
            }
            Host.sleep(10);
        }
    }

    // The screen as the player sees it.
    public static BufferedImage screen() {
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        final J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    // The top row at which the colour shows in the column range, or -1.
    public static int rowOf(final int rgb, final int left, final int right) {
        final BufferedImage screen = Host.screen();
        for (int y = 0; y < screen.getHeight(); ++y) {
            for (int x = left; x < right; ++x) {
                if ((screen.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff)) {
                    return y;
                }
            }
        }
        return -1;
    }

    // The colour of a blank (one-colour) image of the game.
    public static int colorOf(final String image) {
        try {
            return javax.imageio.ImageIO.read(Host.class.getResource("/" + image + ".png")).getRGB(0, 0) & 0xffffff;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // A field of the game's objects, or of a class, that the game keeps to itself.
    public static Object field(final Object object, final String name) {
        try {
            final Field field = (object instanceof Class ? (Class) object : object.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object instanceof Class ? null : object);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static byte[] resource(final String name) {
        try {
            final InputStream in = Host.class.getResourceAsStream(name);
            final byte[] data = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(data);
            return data;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // The game's classes and resources, copied to a new folder that a test may change.
    public static File copyClasses() throws Exception {
        final File copy = File.createTempFile("classes", "");
        copy.delete();
        Host.copy(new File(Host.class.getResource("/res/strings.txt").toURI()).getParentFile().getParentFile(), copy);
        return copy;
    }

    private static void copy(final File from, final File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            final String[] names = from.list();
            for (int i = 0; i < names.length; ++i) {
                Host.copy(new File(from, names[i]), new File(to, names[i]));
            }
            return;
        }
        final InputStream in = new FileInputStream(from);
        final OutputStream out = new FileOutputStream(to);
        final byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /**
     * Runs the game in a JVM of its own (see main) and returns what it printed. classes, when not
     * null, stands for the game's classes and resources; home, when not null, keeps the record
     * stores on disk.
     */
    public static String child(final File classes, final File home, final String... args) throws Exception {
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        if (classes != null) {
            final String main = new File(Host.class.getResource("/res/strings.txt").toURI()).getParentFile().getParent();
            path = path.replace(main, classes.getPath());
        }
        final java.util.Vector command = new java.util.Vector();
        command.addElement(System.getProperty("java.home") + "/bin/java");
        command.addElement("-Djava.awt.headless=true");
        if (home != null) {
            command.addElement("-Duser.home=" + home);
        }
        command.addElement("-cp");
        command.addElement(path);
        command.addElement("core.Host");
        if (home != null) {
            command.addElement("--rms");
            command.addElement("file");
        }
        for (int i = 0; i < args.length; ++i) {
            command.addElement(args[i]);
        }
        final String[] array = new String[command.size()];
        command.copyInto(array);
        final Process process = new ProcessBuilder(array).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final StringBuffer out = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
        }
        process.waitFor();
        return out.toString();
    }

    /**
     * Run in a JVM of its own: boots with the given host options, presses the keys given as
     * numbers and prints the sound option, so a test can start the game again with a record store
     * on disk.
     */
    public static void main(final String[] args) {
        int keys = 0;
        while (keys < args.length && args[keys].startsWith("--")) {
            keys += 2;
        }
        final String[] options = new String[keys];
        System.arraycopy(args, 0, options, 0, keys);
        try {
            Host.boot(options);
            System.out.println("sound at start: " + GameCanvas.soundOn);
            // A number is a key; w and a number waits that many ms.
            for (int i = keys; i < args.length; ++i) {
                System.out.println("press " + args[i]);
                if (args[i].startsWith("w")) {
                    Host.sleep(Long.parseLong(args[i].substring(1)));
                }
                else {
                    Host.press(Integer.parseInt(args[i]));
                }
            }
            Host.frames(5);
            System.out.println("sound at end: " + GameCanvas.soundOn);
            System.out.println("campaign reached: " + app.menu.MenuScreen2.campaignLevel + " " + app.menu.MenuScreen2.campaignMission);
        }
        finally {
            System.exit(0);
        }
    }
}
