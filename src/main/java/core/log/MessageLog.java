/*
 * Plays MIDI resources from /res through the Mobile Media API, one player at a time. Each play
 * closes the previous player before creating and starting a new one, so a new sound ends any sound
 * still playing. Stop halts the current player but keeps it, while close releases it.
 */
package core.log;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: plays one MIDI resource from /res at a time.
 */
public final class MessageLog {
    private Player player;

    public static MessageLog create() {
        return new MessageLog();
    }

    // 99 loops or more repeat until stop.
    public final void play(final String name, final int loops) {
        this.close();
        try {
            final InputStream in = this.getClass().getResourceAsStream("/res/" + name);
            this.player = Manager.createPlayer(in, "audio/midi");
            // The Mobile Media API takes -1 for endless looping, so a loops value of 99 or 120
            // becomes -1, while 3 plays three times.
            this.player.setLoopCount(loops >= 99 ? -1 : loops);
            this.player.start();
        }
        catch (Exception ex) {
            // No sound device: the game goes on silent.
            ex.printStackTrace();
        }
    }

    public final void play(final String name) {
        this.play(name, 1);
    }

    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void close() {
        try {
            if (this.player != null) {
                this.player.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when close throws, so a later stop or close skips a player already given
        // up.
        this.player = null;
    }

    public final void log(final String message) {
        System.out.println(message);
    }
}
