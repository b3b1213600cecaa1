/*
 * Hosts the game: the canvas is created once, is shown and has its thread started on every
 * startApp, is paused on pauseApp, and the app ends when destroyApp is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: GameCanvas reaches it through instance for app properties, platformRequest and destroyApp.
public final class GloftBLB2 extends MIDlet {
    public static GloftBLB2 instance;
    private GameCanvas canvas;

    public GloftBLB2() {
        // Set before the canvas exists: the GameCanvas constructor already reads app properties.
        instance = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            // The canvas is built only on the first start, so a resume keeps the game state.
            canvas = new GameCanvas();
        }
        Display display = Display.getDisplay(this);
        if (display.getCurrent() == canvas) {
            // Back from pauseApp with the canvas still shown: the emulator's setCurrent would call
            // its showNotify and then its hideNotify, which pauses the game again.
            canvas.showNotify();
        } else {
            display.setCurrent(canvas);
        }
        // This runs on every start, including a resume after pauseApp.
        canvas.startThread();
    }

    protected final void pauseApp() {
        canvas.pause();
    }

    // Also called by GameCanvas.run once its loop has ended.
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
