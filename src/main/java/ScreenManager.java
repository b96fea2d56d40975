/*
 * Drives the lifecycle of the current screen through a small state machine that is polled once per
 * frame. State 0 creates and loads the screen for nextId, 1 waits for the next paint to pass
 * Graphics to Draw, 2 updates and paints the screen, and 3 unloads it. switchTo moves to state 3,
 * so a switch takes effect over the following frames.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{
    private static GameCanvasBase current;

    private static int state,
                       nextId,
                       flags;

    public static void update() {
        switch (state) {
            case 0:
                loadState();
                break;
            case 2:
                current.update();

                if ((flags & 0x0020) == 0x0020) {
                    return;
                }
                break;
            case 3:
                unloadState();
        }
    }

    public static void render(Graphics g) {
      
        switch (state) {
            // The paint that hands over Graphics draws nothing; drawing starts with the paint
            // after it.
            case 1:
                state = 2;
                Draw.setGraphics(g);
                break;
            case 2:
               
                current.paint();
                current.frameCount++;
        }
    }

    public static void onActiveChange(boolean active) {
        if (current != null) {
            GameCanvasBase.pause();
        }
    }

    public static void switchTo(int id) {
        nextId = id;
        state = 3;
        GameCommon.stop();
    }

    private static void loadState() {
        createState();

        // When no screen is created, state stays at 0.
        if (current != null) {
            current.prepare(nextId);
            current.load();

            nextId = -1;
            state = 1;
        }
    }

    private static void unloadState() {
        if (current != null) {
            current.unload();
            current = null;
        }

        state = 0;
        GameCommon.stop();
    }

    public static void start() {
        GameCommon.init();
        switchTo(0);
    }

    private static void createState() {
        // The upper bits of the id choose the screen: 0 to 63 make a GameScreen, 64 to 127 a
        // NonogramScreen, and 128 to 191 stop the app. Example: 70 >> 6 is 1, so a NonogramScreen
        // is prepared with 70.
        switch (nextId >> 6) {
            case 0:
                current = new GameScreen();
                break;
            case 1:
                current = new NonogramScreen();
                break;
            case 2:
                GameCanvas.stop();
        }
    }
}
