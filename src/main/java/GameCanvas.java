/*
 * Full-screen canvas that owns the game thread and paces frames. Each frame runs
 * ScreenManager.update, ages the key table, then forces a paint that calls ScreenManager.render,
 * and sleeps for the rest of a 50 ms frame. Key presses, releases and soft commands reach
 * KeyEvents through the platform callbacks, and the game thread ages those records once per frame.
 * When stop clears running, the loop ends and the MIDlet is destroyed.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    private Thread thread;

    /**
     * Volatile because showNotify and hideNotify change it from the UI thread while the run loop
     * reads it.
     */
    private volatile boolean visible;

    /**
     * Cleared by paint, so render can tell whether its repaint request has already been served.
     */
    private boolean needsRepaint;

    private static GsMainApp app;

    private static boolean running;

    public static MusicPlayer music = null;

    protected static int width;

    protected static int height;

    private static int frameDelay;

    private static long frameDuration;

    public GameCanvas(GsMainApp midlet) {
        setFullScreenMode(true);

        app = midlet;

        running = true;

        setCommandListener(this);    // init Command listener

        updateSize();

        frameDuration = 50;

        setFrameDelay(50);

        // Starts in the unload state, so the first frames load screen 0. The key table is reset
        // before the thread starts, so the first frame finds a table.
        ScreenManager.start();

        KeyEvents.resetEvents();

        music = new MusicPlayer();

        thread = new Thread(this);
        thread.start();
    }

    protected final void showNotify() {
        setActive(true);
    }

    protected final void hideNotify() {
        setActive(false);
    }

    private void render() {
        ScreenManager.update();
        KeyEvents.flushEvents();

        needsRepaint = true;

        repaint();

        // If paint has not run yet, serviceRepaints blocks until it does, so the measured frame
        // time includes painting.
        if (needsRepaint) {
            serviceRepaints();
        }
    }

    protected final void paint(Graphics g) {
        needsRepaint = false;
        ScreenManager.render(g);
    }

    protected final void keyPressed(int key) {
        KeyEvents.onKeyDown(key);
    }

    protected final void keyReleased(int key) {
        KeyEvents.onKeyUp(key);
    }

    public final void commandAction(Command c, Displayable d) {
        KeyEvents.onKeyDown(c.getCommandType());
    }

    public final void run() {
      
        long lastTime,
             delay;

        while (running) {
            if (visible) {
                lastTime = System.currentTimeMillis();

                render();

                frameDuration = System.currentTimeMillis() - lastTime;

                // Example: a frame that takes 20 ms sleeps 30 ms, while one that takes 60 ms only
                // yields.
                if ((delay = frameDelay - frameDuration) > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {}
                } else {
                    Thread.yield();
                }
            }
        }

        // Reached after stop clears running, for example when ScreenManager is asked to load an id
        // from 128 to 191.
        try {
            app.destroyApp(false);
        } catch (Exception e) {}
    }

    protected final void sizeChanged(int w, int h) {
        updateSize();
    }

    protected final void setActive(boolean active) {
        visible = active;

        // Only deactivation is reported, and ScreenManager uses it to pause the current screen;
        // reactivation only lets the loop run again.
        if (!active) {
            ScreenManager.onActiveChange(active);
        }
    }

    public static final void stop() {
        running = false;
    }

    private void updateSize() {
        width = getWidth();
        height = getHeight();
    }

    private static void setFrameDelay(int f) {
        frameDelay = f;
    }

    public static String getAppProperty(String id) {
        return app.getAppProperty(id);
    }

    // Returns 0 on success, 1 on a security refusal, 2 when no connection could be made
    public static int openUrl(String url)
    {
        try {
            app.platformRequest(url);
        }
        catch(SecurityException e)
        {
            app.resumeRequest();
            return 1;
        }
        catch(ConnectionNotFoundException e)
        {
            app.resumeRequest();
            return 2;
        }
        return 0;
    }
}
