import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It keeps itself in midlet, which GameScreen uses for its Display, and creates the
 * one GameScreen on the first startApp.
 */
public final class GTSMIDlet extends MIDlet {

    public static GTSMIDlet midlet;
    private GameScreen gameScreen;

    public GTSMIDlet() {
        midlet = this;
    }

    /**
     * A later start, after pauseApp, shows the canvas again.
     */
    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen();
        } else {
            gameScreen.refresh();
        }
    }

    protected void pauseApp() {
        GameScreen.markDisplayLost();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.clearDisplay();
        notifyDestroyed();
    }
}
