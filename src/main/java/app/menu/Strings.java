/*
 * Loads /res/strings.txt as UTF-8 on the first get and keeps its lines in a static Vector, so
 * later calls only index into it. A read failure is never retried, because the Vector is set
 * before reading.
 */
package app.menu;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's texts: line n of /res/strings.txt is string n.
 */
public final class Strings {
    private static Vector lines;

    /**
     * n counts from 0; an n at or past the line count throws from elementAt.
     */
    public static String get(final int n) {
        if (Strings.lines == null) {
            Strings.lines = new Vector();
            final StringBuffer line = new StringBuffer();
            try {
                final InputStream in = Strings.class.getResourceAsStream("/res/strings.txt");
                final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                int c;
                while ((c = reader.read()) != -1) {
                    if (c == '\n') {
                        Strings.lines.addElement(line.toString());
                        line.setLength(0);
                    }
                    else if (c != '\r') {
                        // Carriage returns are dropped, so CRLF and LF files give the same lines.
                        line.append((char) c);
                    }
                }
                reader.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The text after the last newline becomes the final line even when empty, so a file
            // ending in a newline gets one trailing empty string.
            Strings.lines.addElement(line.toString());
        }
        return (String) Strings.lines.elementAt(n);
    }
}
