/*
 * MIDlet entry point that links the MIDP lifecycle to GameCanvas activity. The canvas and its game
 * thread are created in the field initializer, before startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GsMainApp extends MIDlet
{
    private GameCanvas canvas = new GameCanvas(this);

    protected final void startApp()
    {
        this.canvas.setActive(true);
        if (Display.getDisplay(this).getCurrent() != this.canvas)
            Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void destroyApp(boolean unconditional)
    {
        this.canvas.setActive(false);
        notifyDestroyed();
    }

    protected final void pauseApp()
    {
        this.canvas.setActive(false);
        notifyPaused();
    }
}
