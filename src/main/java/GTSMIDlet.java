/*
 * Connects the MIDlet lifecycle to one GameScreen: construction stores both in statics, and start,
 * pause and destroy forward to that screen's repaint, pause and release calls.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {

    public static GTSMIDlet INSTANCE;
    public static GameScreen gameScreen;

    public GTSMIDlet() {
        INSTANCE = this;
        gameScreen = new GameScreen();
    }

    public final void startApp() {
        gameScreen.repaintScreen();
    }

    public final void pauseApp() {
        gameScreen.requestPause();
    }

    public final void destroyApp(boolean unconditional) {
        gameScreen.releaseDisplay();
        notifyDestroyed();
    }
}
