import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {

    public static GTSMIDlet instance;
    public static GameScreen gameScreen;

    /**
     * Sets the static handles at construction so the screen exists before the platform first calls
     * startApp.
     */
    public GTSMIDlet() {
        instance = this;
        gameScreen = new GameScreen();
    }

    public final void startApp() {
        gameScreen.refresh();
    }

    public final void pauseApp() {
        gameScreen.requestDisplay();
    }

    public final void destroyApp(boolean unconditional) {
        gameScreen.releaseDisplay();
        notifyDestroyed();
    }
}
