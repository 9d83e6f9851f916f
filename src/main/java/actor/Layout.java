package actor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that Actor animates by time: each frame of its sequence shows for FRAME_TIME ms.
 */
public final class Layout extends Sprite {
    private static final int FRAME_TIME = 100;

    public Layout(final Image image, final int frameWidth, final int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    // Steps one frame for each whole FRAME_TIME in elapsed and returns the time left over.
    public final int advance(int elapsed) {
        while (elapsed >= Layout.FRAME_TIME) {
            this.nextFrame();
            elapsed -= Layout.FRAME_TIME;
        }
        return elapsed;
    }

    public final boolean finished() {
        return this.getFrame() == this.getFrameSequenceLength() - 1;
    }

    public final void rewind() {
        this.setFrame(0);
    }
}
