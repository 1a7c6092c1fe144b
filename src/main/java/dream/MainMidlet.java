package dream;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: keeps itself in mid for the canvas and the billing settings, and creates the
 * Game canvas once, which makes itself current and starts its own thread.
 */
public class MainMidlet extends MIDlet {
    public static MainMidlet mid;

    protected void startApp() {
        if (mid == null) {
            mid = this;
            new Game();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
