/*
 * Keeps the running MIDlet in a static field and ends it through quit(); startApp builds the game
 * only once.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the one GameScreen and starts it. */
public class NET_Lizard extends MIDlet {

    static NET_Lizard instance;
    static Object soundContext;

    private GameScreen screen;

    public NET_Lizard() {
        instance = this;
        soundContext = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the screen is created and started only on the
        // first call.
        if (screen == null) {
            screen = new GameScreen();
            screen.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
