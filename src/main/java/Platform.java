import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game canvas, hands URLs to the phone and ends the
 * program.
 */
public final class Platform extends MIDlet
{
    public static Platform instance;
    GameMain game;

    public Platform() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is created only once.
        if (game == null) {
            game = new GameMain();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception ex) {
        }
    }

    public static void exit() {
        instance.notifyDestroyed();
    }
}
