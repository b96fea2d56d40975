// Base of the game's screens: ScreenManager prepares, loads, updates, paints and unloads the current one
public abstract class GameCanvasBase
{
    // GameScreen state (screen id)
    protected int stateId;

    // NonogramScreen play state
    protected int state;

    // GameScreen link page: 0 = WAP link, 1 = no link
    protected int linkMode;

    // frames painted since the screen was loaded; the screens reset it to time their animations
    public int frameCount;

    /**
     * Records the screen id only; the screen's resources are built later, when load calls init.
     */
    public final void prepare(int id) {
        stateId = id;
    }

    public final void load() {
        init();
    }

    public final void unload() {
        release();
    }

    public abstract void init();

    public abstract void release();

    public abstract void update();

    public abstract void paint();

    // The phone hides the game: open the puzzle's pause dialog and stop the music
    public static void pause() {
        // Starting on item 0 means a single FIRE after resuming picks the first dialog entry.
        NonogramScreen.dialogSelection = 0;
        NonogramScreen.dialogOpen = true;
        GameCanvas.music.stopAll();
    }
}
