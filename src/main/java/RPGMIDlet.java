/*
 * Starts the game as a MIDlet: the first startApp builds the single GameCanvas, later calls show
 * that same canvas again, and the constructor publishes itself in a static field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    private GameCanvas canvas;

    public RPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
