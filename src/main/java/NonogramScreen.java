import javax.microedition.lcdui.Image;

// Nonogram puzzle screen. Renders a picture-logic grid with row and column
// number clues, handles cell marking (fill/cross/clear), a 30-minute timer, and a results screen
// shown after completing a puzzle.
public final class NonogramScreen extends GameCanvasBase
{
	// Loaded image assets: 0 = digit sprite, 1 = mark tiles, 2 = cursor box,
	// 3 = penalty indicator icon, 4/5 = row/col clue panel backgrounds, 6/7 = row/col
	// highlight overlays, 8 = solved picture
	private Image[] images;
	private int stage; // number of wrong fills so far; raises the penalty
	private int elapsed; // elapsed puzzle time in seconds
	private int subTick; // frames since the last elapsed second
	private int level; // current level id
	private int difficulty; // number of rows == columns for this puzzle variant
	private int cellSize; // pixel size of each cell
	private int cols; // board width  = difficulty
	private int rows; // board height = difficulty
	private byte[][] solution; // solution[row][col]: 0 = empty, 1 = filled
	private byte[][] marks; // player marks; same indexing as solution

	// Board geometry cached at init.
	private int boardX; // outer frame x
	private int boardY; // outer frame y
	private int boardW; // outer frame width
	private int boardH; // outer frame height
	private int innerX; // inner grid x (= boardX + 1)
	private int innerY; // inner grid y (= boardY + 1)
	private int innerW; // inner grid width
	private int innerH; // inner grid height

	// Mark-tile sprite sheet: 4 animation frames across, one row per mark type.
	private int tileWidth; // width of one mark-tile frame
	private int tileHeight; // height of one mark-tile row

	private int pendingDelay; // penalty seconds still to be added for a wrong fill
	private int phase; // bonus-screen phase: 0 = puzzle-done splash, 1 = stats screen
	private int maxBonus; // size bonus shown on the stats screen
	private int bonusTotal; // score before the counted time bonus is added
	private int timeLeft; // remaining seconds when the puzzle was solved
	// Player cursor.
	private int cursorCol; // column the cursor is on
	private int cursorRow; // row the cursor is on

	// Clue data.
	private int maxRuns; // maximum runs to display per row/col
	private byte[] rowRunCounts; // rowRunCounts[row]  = number of runs in that row
	private byte[][] rowRuns; // rowRuns[row][k]    = length of the (k+1)th run
	private byte[] colRunCounts;
	private byte[][] colRuns;

	// Panel layout constants (all absolute screen coordinates, set in layoutBoard).
	private int clueX; // row-clue panel left edge
	private int clueY; // row-clue panel top edge
	private int rowClueWidth; // width of the row-clue panel
	private int colClueX; // col-clue panel left edge
	private int colClueY; // col-clue panel top edge
	private int colClueHeight;
	private int cursorStepY; // per-row y-advance of the row highlight overlay
	private int cursorStepX; // per-column x-advance of the column highlight overlay
	private int clueCellW; // width of one digit glyph in the clue sprite sheet
	private int clueCellH; // height of one digit glyph; used for col-clue vertical layout
	private int timerOffsetX;
	private int timerOffsetY;

	// Theme appearance (read from the saved setting at init time).
	private int accentColor = 0xFF000000; // every fifth grid line
	private int gridColor = 0xFF101010; // normal grid lines and inner border
	private int bgColor = 0xFFFFFFFF; // board background (always white)
	public static boolean dialogOpen; // pause dialog is showing
	public static int dialogSelection; // selected pause-menu entry (0..3)
	public static boolean helpOpen; // help screen opened from the pause dialog
	private int revealStep; // stats screen reveal counter, up to 80
	private boolean bonusDone; // true once the time bonus is fully counted or skipped
	private int bonusAccum; // time bonus counted so far
	private int remainingTime; // total seconds left at the moment the puzzle was solved
	private int pendingBonusTime; // seconds not yet counted into the time bonus
	public static int originX; // viewport top-left x
	public static int originY; // viewport top-left y
	public static Image overlayImage; // scroll-arrow sprite shown on text pages
	private Image labelImage; // banner drawn behind status messages
	private int padding; // horizontal padding around the banner
	public static int frameWidth; // width of one scroll-arrow frame (sprite total / 4)
	public static int frameHeight; // height of one scroll-arrow frame
	private boolean warned;
	public static int scrollPos; // current vertical scroll in pixels into the text page
	public static int scrollMax; // maximum scrollPos before the text page is fully shown
	public int storyIndex;
	private int solvedBefore;

	public int[] palette =
	{
		-2964834,
		-2446164,
		-5462058,
		-4868683,
		-5844323,
		-5257772
	};

	// Set up all per-puzzle state: theme colors, layout, decoded puzzle data, and sprite resources.
	public final void init()
	{
		stage = 0;

		// Current level index.
		level = GameCommon.getChoice(1);

		// Load resources, decode puzzle data, then build all derived state in order.
		loadImages();
		// loadPuzzle sets difficulty and allocates the arrays, so it must run before the clue
		// builders, the loaders and layoutBoard, which all depend on it. checkResume comes last
		// because it sets the starting state.
		loadPuzzle();
		computeRowClues();
		computeColClues();
		loadDigitImage();
		loadTileImage();
		loadCursorImage();
		loadBorderImages();
		layoutBoard();
		checkResume();

		// Clear transient overlay flags and center the 176x220 layout on the screen.
		dialogOpen = false;
		helpOpen = false;
		originX = ((GameCanvas.width - 176) >> 1);
		originY = ((GameCanvas.height - 220) >> 1);

		// Cache the message banner sprite and its padding.
		labelImage = GameCommon.getThemeImage(11);
		padding = 9;
		warned = false;
		solvedBefore = 0;

		// Apply the saved color setting (palette index), falling back to grey.
		byte cell = GameCommon.getSetting(3);
		int c = 0xFF808080;
		// An out-of-range color setting throws in the palette lookup and leaves the grey fallback.
		try
		{
			c = palette[cell];
		}
		catch (Exception e)
		{
		}
		gridColor = c;

		// The accent color is the grid color darkened to 70%.
		accentColor = darken(gridColor);

		GameCommon.resetScroll();
	}

	private static int darken(int value)
	{
		// Each channel is scaled to 70%. For example, 0xFF808080 gives 128 * 7 / 10 = 89 (0x59)
		// per channel.
		int nRed = ((((value >> 16) & 0xFF) * 7) / 10);
		int nGreen = (((value >> 8) & 0xFF) * 7) / 10;
		int nBlue = (value & 0xFF) * 7 / 10;
		return (nRed << 16) | (nGreen << 8) | nBlue;
	}

	// Release every allocated array and image so their memory can be reclaimed.
	public final void release()
	{
		if (rowRunCounts != null)
		{
			// Drop the cached per-row run-count reference.
			rowRunCounts = null;

			// Pull each per-row clue array out so the GC can collect it.
			for (int i = 0; i < rows; i++)
				rowRuns[i] = null;

			// Drop the clue-array reference.
			rowRuns = null;
		}
		if (colRunCounts != null)
		{
			// Drop the cached per-column run-count reference.
			colRunCounts = null;

			// Pull each per-column clue array out so the GC can collect it.
			for (int i = 0; i < cols; i++)
				colRuns[i] = null;

			// Drop the clue-array reference.
			colRuns = null;
		}
		if (solution != null)
		{
			// Pull each per-row solution array out so the GC can collect it.
			for (int i = 0; i < rows; i++)
				solution[i] = null;

			// Drop the solution reference.
			solution = null;
		}

		if (marks != null)
		{

			// Pull each per-row mark array out so the GC can collect it.
			for (int i = 0; i < rows; i++)
				marks[i] = null;

			// Drop the player-marks reference.
			marks = null;
		}


		labelImage = null;
		overlayImage = null;
	}

	// Run one frame of logic by using the active state.
	public final void update()
	{
		// Dispatch game logic to the handler matching the current gameplay state.
		switch (state)
		{
			// Active puzzle solving.
			case 0:
				if (!dialogOpen)
					updatePlaying();
				break;
			// Fill animation after a correct cell fill.
			case 1:
				if (!dialogOpen)
					updateFilled();
				break;
			// Cross mark animation.
			case 2:
				if (!dialogOpen)
					updateCrossed();
				break;
			// Clearing a cross mark.
			case 3:
				if (!dialogOpen)
					updateCleared();
				break;
			// Penalty animation after a wrong fill pushes the timer forward.
			case 4:
				if (!dialogOpen)
					updatePenalty();
				break;
			// Time-running-out warning.
			case 5:
				// The warning keeps counting even while the pause dialog is open.
				updateWarning();
				break;
			// Text page for the next level.
			case 6:
				updateStory();
				break;
			// Closing text page.
			case 7:
				updateEnding();
				break;
			// Help text shown before the first puzzle.
			case 8:
				updateHelp();
				break;
			// Post-win stats: reveal lines then bank the score.
			case 10:
				updateBonus();
				break;
			// Time-up message; leaves the screen after a delay.
			case 11:
				updateTimeUp();
				break;
		}
		// In-game Pause dialog; cancels pending action events.
		if (state != 10 && state != 11 && state != 6 && state != 7 && state != 8)
		{
			if (!dialogOpen)
				if (KeyEvents.getActiveKey() == 23)
				{
					dialogSelection = 0;
					dialogOpen = true;
					// Events are consumed here so that the same key press does not also confirm a
					// menu entry in updateDialog this frame.
					KeyEvents.completeEvents();
				}
			if (dialogOpen)
				updateDialog();
		}

		// Drop any unconsumed key events at end of update.
		KeyEvents.completeEvents();
	}

	// Draw the current frame's screen
	public final void paint()
	{
		GameCommon.drawBackground();
		if (!helpOpen)
			// Dispatch grid rendering to the state-specific handler for the current gameplay
			// state.
			switch (state)
			{
				// Active puzzle: full grid with cursor.
				case 0:
					drawPlaying();
					break;
				// Fill animation.
				case 1:
					drawFilled();
					break;
				// Cross mark animation.
				case 2:
					drawCrossed();
					break;
				// Clearing a cross mark.
				case 3:
					drawCleared();
					break;
				// Penalty animation for a wrong fill.
				case 4:
					drawPenalty();
					break;
				// Blinking time warning over the board.
				case 5:
					drawWarning();
					break;
				// Text page for the next level.
				case 6:
					drawStory();
					break;
				// Closing text page.
				case 7:
					drawEnding();
					break;
				// Help text page.
				case 8:
					drawHelp();
					break;
				// Drawing the bonus phase (puzzle-solved splash, then stats screen).
				case 10:
					drawBonus();
					break;
				// Time-up message over the board.
				case 11:
					drawTimeUp();
					break;
			}
		// Pause dialog
		if (dialogOpen)
			switch (state)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 11:
					drawDialog();
					break;
			}
		if (!helpOpen)
			GameCommon.drawArrows(1);
	}

	private static void updateDialog()
	{
		GameCommon.resetScroll();
		if (helpOpen)
		{
			GameScreen.updateHelpKeys();
			return;
		}
		switch (KeyEvents.getActiveKey())
		{
			case 3:
			case 13:
				if (dialogSelection > 0)
				{
					dialogSelection--;
					return;
				}
				break;
			case 9:
			case 14:
				if (dialogSelection < 3)
				{
					dialogSelection++;
					return;
				}
				break;
			case 6:
			case 17:
			case 23:
				switch (dialogSelection)
				{
					case 0: // game
						dialogOpen = false;
						KeyEvents.completeEvents();
						return;
					case 1: // sound
						byte value = GameCommon.getSetting(2);
						// Setting 2 equal to 1 means sound off. Choosing this entry flips it and
						// turns the player on or off to match.
						if (value == 1)
						{
							GameCommon.setSetting(2, 0);
							MusicPlayer.setEnabled(true);
							GameCanvas.music.switchTo(5);
							return;
						}
						GameCommon.setSetting(2, 1);
						MusicPlayer.setEnabled(false);
						return;
					case 2: // help
						helpOpen = true;
						GameScreen.initHelpScreen();
						return;
					case 3: // quit
						dialogOpen = false;
						ScreenManager.switchTo(5);
					// Quit falls through to the return.
					default:
						return;
				}
		}
	}

	// Draw the in-game pause menu
	private static void drawDialog()
	{
		if (helpOpen)
		{
			GameScreen.paintHelp();
			return;
		}
		// The dialog is 90% of the screen width and 84 pixels high. It holds four 14-pixel lines
		// starting 14 pixels below its top, and the selector glyph follows dialogSelection.
		int dialogWidth = (GameCanvas.width * 0x9) / 0xA;
		int dialogX = ((GameCanvas.width - dialogWidth) >> 1);
		int dialogY = ((GameCanvas.height - 0x54) >> 1);
		GameCommon.drawFrame(dialogX, dialogY, dialogWidth, 0x54);
		int rowStart = dialogY + 0xE;
		GameCommon.drawGlyph(dialogX, rowStart + (dialogSelection * 0xE), 68, 0);
		GameCommon.drawText(20, rowStart, 78, 0);
		rowStart += 0xE;
		GameCommon.drawText(20, rowStart, 32, 0);
		byte setting = GameCommon.getSetting(2);
		int label = 33;
		if (setting == 1)
			label = 34;
		GameCommon.drawText((20 + GameCommon.getTextWidth(32)) + 10, rowStart, label, 1);
		rowStart += 0xE;
		GameCommon.drawText(20, rowStart, 45, 0);
		rowStart += 0xE;
		GameCommon.drawText(20, rowStart, 79, 0);
		return;
	}

	// Load the sprite sheets and theme-independent overlay images used during play.
	private void loadImages()
	{
		images = new Image[10];
		images[3] = ResourceLoader.getImage(33);
	}

	// Pick the cell size and per-row run cap based on the puzzle difficulty.
	private void applySize(int size)
	{
		difficulty = size;
		cols = size;
		rows = size;
		// Only 5, 10 and 15 set cellSize and maxRuns. layoutBoard and the image loaders switch on
		// the same three sizes.
		switch (size)
		{
			case 5:
				cellSize = 19;
				// maxRuns is the ceiling of size/2, the most runs a line can hold when filled and
				// empty cells alternate (15 gives 8). This means the clue arrays never run out of
				// slots.
				maxRuns = 3;
				return;
			case 10:
				cellSize = 11;
				maxRuns = 5;
				return;
			case 15:
				cellSize = 7;
				maxRuns = 8;
				return;
		}
	}

	// Allocate every per-puzzle array now that difficulty and maxRuns are known.
	private void allocArrays()
	{
		solution = new byte[rows][cols];
		marks = new byte[rows][cols];
		rowRunCounts = new byte[rows];
		rowRuns = new byte[rows][maxRuns];
		colRunCounts = new byte[cols];
		colRuns = new byte[cols][maxRuns];
	}

	// Decode the packed puzzle blob for this level into difficulty and solution state.
	private void loadPuzzle()
	{
		// Blob layout: byte 0 is the entry count, then one size byte per level, then each level's
		// size*size cells back to back. level is 0-based. For level 2 with earlier sizes 5 and 10,
		// entryPos ends at 3 and dataPos at count + 1 + 25 + 100.
		byte[] raw = ResourceLoader.getEntryData(149);
		byte entryCount = raw[0];
		int dataPos = entryCount + 1;
		int entryPos = 1;

		// Walk every preceding level entry to find this puzzle's dimensions and where its cells
		// start.
		for (int i = 1; i <= level; i++)
		{
			byte size = raw[entryPos++];
			dataPos += size * size;
		}
		difficulty = raw[entryPos];
		applySize(difficulty);
		allocArrays();

		// Copy the difficulty_x_difficulty solution row by row.
		for (int row = 0; row < difficulty; row++)
		{
			for (int col = 0; col < difficulty; col++)
			{
				// Cells are stored row by row. 1 means filled; any other value counts as empty for
				// the clue builders and isSolved.
				solution[row][col] = raw[dataPos++];
			}
		}
	}

	// Build the row-clue run-length list for every row.
	private void computeRowClues()
	{
		for (int y = 0; y < rows; y++)
		{
			// inRun tracks how many filled cells the current contiguous run has
			// accumulated; runIndex is the write position in the output clue
			// array for this row.
			int inRun = 0;
			int runIndex = 0;
			for (int x = 0; x < cols; x++)
			{
				if (solution[y][x] == 1)
				{
					inRun++;
					continue;
				}
				// hit an empty cell; flush the accumulated run if any.
				if (inRun == 0)
					continue;
				// A run is stored only when an empty cell ends it, so every stored length is at
				// least 1.
				rowRuns[y][runIndex] = ((byte) inRun);
				inRun = 0;
				runIndex++;
			}

			// Row ended inside a filled run; flush the trailing count.
			if (inRun != 0)
			{
				rowRuns[y][runIndex] = ((byte) inRun);
				runIndex++;
			}
			rowRunCounts[y] = ((byte) runIndex);
		}

	}

	// Build the column-clue run-length list for every column.
	private void computeColClues()
	{
		for (int x = 0; x < cols; x++)
		{
			// inRun tracks how many filled cells the current contiguous run has
			// accumulated; runIndex is the write position in the output clue
			// array for this column.
			int inRun = 0;
			int runIndex = 0;
			for (int y = 0; y < rows; y++)
			{
				if (solution[y][x] == 1)
				{
					inRun++;
					continue;
				}

				// hit an empty cell; flush the accumulated run if any.
				if (inRun == 0)
					continue;
				colRuns[x][runIndex] = (byte) inRun;
				inRun = 0;
				runIndex++;
			}
			// Column ended inside a filled run; flush the trailing count.
			if (inRun != 0)
			{
				colRuns[x][runIndex] = (byte) inRun;
				runIndex++;
			}
			colRunCounts[x] = (byte) runIndex;
		}

	}

	// Compute the clue-panel and board geometry once the difficulty-specific sizes are known.
	private void layoutBoard()
	{
		switch (difficulty)
		{
			case 5:
				clueX = 0x8;
				// In every size clueY is boardY + 1, so each row-clue line lands level with its
				// row of cells.
				clueY = 0x5D;
				rowClueWidth = 0x35;
				colClueX = 0x3E;
				colClueY = 0x21;
				colClueHeight = 0x3B;
				cursorStepY = 20;
				cursorStepX = 20;
				boardX = 0x3D;
				boardY = 0x5C;
				boardW = 0x67;
				boardH = 0x67;
				timerOffsetX = 0x9;
				timerOffsetY = 0x20;
				break;
			case 10:
				clueX = 0;
				clueY = 0x4C;
				rowClueWidth = 0x33;
				colClueX = 0x34;
				colClueY = 0x11;
				colClueHeight = 0x3A;
				cursorStepY = 12;
				cursorStepX = 12;
				boardX = 0x33;
				boardY = 0x4B;
				boardW = 0x7B;
				boardH = 0x7B;
				timerOffsetX = 1;
				timerOffsetY = 16;
				break;
			case 15:
				clueX = 1;
				clueY = 80;
				rowClueWidth = 0x32;
				colClueX = 0x34;
				colClueY = 0x15;
				colClueHeight = 0x3A;
				cursorStepY = 8;
				cursorStepX = 8;
				boardX = 0x33;
				boardY = 79;
				boardW = 0x7B;
				boardH = 0x7B;
				timerOffsetX = 1;
				timerOffsetY = 0x14;
				break;
		}
		// The layout constants are for a 176x220 area, and this offset centers it. For example, a
		// 240x320 screen gives 32 and 50.
		int screenOffsetX = ((GameCanvas.width - 176) >> 1);
		int screenOffsetY = ((GameCanvas.height - 220) >> 1);
		clueX += screenOffsetX;
		clueY += screenOffsetY;
		colClueX += screenOffsetX;
		colClueY += screenOffsetY;
		boardX += screenOffsetX;
		boardY += screenOffsetY;
		innerX = boardX + 1;
		innerY = boardY + 1;
		// The inner grid holds size cells plus one line each. 5 * (19 + 1) + 1 = 101 = 0x67 - 2,
		// and 10 * 12 + 1 = 15 * 8 + 1 = 121 = 0x7B - 2. cursorStepX and cursorStepY equal
		// cellSize + 1 for the same reason.
		innerW = boardW - 2;
		innerH = boardH - 2;
	}

	// Load the digit-glyph sprite sheet and size one clue glyph based on the difficulty.
	private void loadDigitImage()
	{
		int imageId = 0;
		switch (difficulty)
		{
			case 5:
				imageId = 18;
				clueCellW = 16;
				clueCellH = 18;
				break;
			case 10:
				imageId = 19;
				clueCellW = 9;
				clueCellH = 10;
				break;
			case 15:
				imageId = 20;
				clueCellW = 5;
				clueCellH = 5;
				break;
		}
		images[0] = GameCommon.getThemeImage(imageId);
	}

	// Load the mark-tile sprite sheet and size it from the difficulty.
	private void loadTileImage()
	{
		int imageId = 0;
		switch (difficulty)
		{
			case 5:
				imageId = 12;
				break;
			case 10:
				imageId = 13;
				break;
			case 15:
				imageId = 14;
				break;
		}
		images[1] = GameCommon.getThemeImage(imageId);
		// The sheet is 4 animation frames wide and 2 mark types tall.
		tileWidth = images[1].getWidth() / 4;
		tileHeight = images[1].getHeight() / 2;
	}

	// Load the per-size row/column clue panels and their highlight overlays.
	private void loadBorderImages()
	{
		int bgRowImg = 0;
		int foreRowImg = 0;
		int bgColImg = 0;
		int foreColImg = 0;
		switch (difficulty)
		{
			// small puzzle (5x5)
			case 5:
				bgRowImg = 21; // row-clue panel
				foreRowImg = 22; // column-clue panel
				bgColImg = 23; // row highlight
				foreColImg = 24; // column highlight
				break;
			// medium puzzle (10x10)
			case 10:
				bgRowImg = 25; // row-clue panel
				foreRowImg = 26; // column-clue panel
				bgColImg = 27; // row highlight
				foreColImg = 28; // column highlight
				break;
			// large puzzle (15x15)
			case 15:
				bgRowImg = 29; // row-clue panel
				foreRowImg = 30; // column-clue panel
				bgColImg = 31; // row highlight
				foreColImg = 32; // column highlight
		}
		images[4] = GameCommon.getThemeImage(bgRowImg);
		images[5] = GameCommon.getThemeImage(foreRowImg);
		images[6] = ResourceLoader.getImage(bgColImg);
		images[7] = ResourceLoader.getImage(foreColImg);
	}

	// Load the player cursor sprite for the current difficulty.
	private void loadCursorImage()
	{
		int imageId = 0;
		switch (difficulty)
		{
			case 5:
				imageId = 15;
				break;
			case 10:
				imageId = 16;
				break;
			case 15:
				imageId = 17;
				break;
		}
		images[2] = ResourceLoader.getImage(imageId);
	}

	// Trigger the time-warning flashing once the player nears the 30-minute timeout.
	private void triggerWarning()
	{
		warned = true;
		state = 5;
		frameCount = 0;
		GameCanvas.music.switchTo(7);
	}

	// Return to play once the warning has been shown long enough.
	private void updateWarning()
	{
		if (frameCount > 48)
			state = 0;
	}

	// Draw the board with the blinking time warning centered on it.
	private void drawWarning()
	{
		drawBoardAll();
		drawTimerBar();
		int w = GameCommon.getTextWidth(82);
		int x = boardX + ((boardW - w) >> 1);
		// A message wider than the board is right-aligned to the board edge instead of centered.
		if (w > boardW)
			x = (boardX + boardW) - w;
		int y = boardY + ((boardH - 14) >> 1);
		int boxW = w + (padding << 1);
		// The message shows on 4 of every 8 frames, so it blinks for as long as the warning lasts
		// (49 frames, see updateWarning).
		if ((frameCount & 7) > 3)
		{
			GameScreen.drawCenteredImage(labelImage, x + (w >> 1), y, boxW);
			GameCommon.drawText(x, y, 82, 0);
		}
	}

	// Open the text page for the given next level and apply the theme matching the saved setting.
	private void startStory(int story)
	{
		state = 6;
		frameCount = 0;
		scrollPos = 0;
		scrollMax = 0;
		int nTheme = 0;
		byte cell = GameCommon.getSetting(3);
		// Settings 0..4 pick themes 1..5. Any other value, such as 5 for the sixth palette entry,
		// leaves theme 0.
		switch (cell)
		{
			case 0:
				nTheme = 1;
				break;
			case 1:
				nTheme = 2;
				break;
			case 2:
				nTheme = 3;
				break;
			case 3:
				nTheme = 4;
				break;
			case 4:
				nTheme = 5;
				break;
		}
		GameCommon.setTheme(nTheme);
		overlayImage = GameCommon.getThemeImage(160);
		frameWidth = Draw.getImageWidth(overlayImage) / 4;
		frameHeight = Draw.getImageHeight(overlayImage);
		storyIndex = story;
		KeyEvents.completeEvents();
	}

	// Open the help text page shown before the first puzzle.
	private void startHelp()
	{
		state = 8;
		frameCount = 0;
		scrollPos = 0;
		scrollMax = 0;
		overlayImage = GameCommon.getThemeImage(160);
		frameWidth = Draw.getImageWidth(overlayImage) / 4;
		frameHeight = Draw.getImageHeight(overlayImage);
		KeyEvents.completeEvents();
	}

	// Scroll the help text and start the puzzle when the player confirms.
	private void updateHelp()
	{
		switch (KeyEvents.getActiveKey())
		{
			case 3:
			case 13:
				if (scrollPos > 0)
					scrollPos -= 14;
				if (scrollPos < 0)
				{
					scrollPos = 0;
					return;
				}
				break;
			case 9:
			case 14:
				if (scrollPos < scrollMax)
					scrollPos += 14;
				if (scrollPos >= scrollMax)
				{
					scrollPos = scrollMax;
					return;
				}
				break;
			case 23:
				KeyEvents.completeEvents();
				overlayImage = null;
				resetTimer();
				state = 0;
		}

	}

	// Draw the help text page.
	private static void drawHelp()
	{
		showMessage(63);
	}

	// Scroll the next-level text and switch screens when the player confirms.
	private static void updateStory()
	{
		switch (KeyEvents.getActiveKey())
		{
			case 3:
			case 13:
				if (scrollPos > 0)
					scrollPos -= 14;
				if (scrollPos < 0)
				{
					scrollPos = 0;
					return;
				}
				break;
			case 9:
			case 14:
				if (scrollPos < scrollMax)
					scrollPos += 14;
				if (scrollPos >= scrollMax)
				{
					scrollPos = scrollMax;
					return;
				}
				break;
			case 23:
				KeyEvents.completeEvents();
				overlayImage = null;
				ScreenManager.switchTo(6);
		}
	}

	// Draw the text page for the chosen next level.
	private void drawStory()
	{
		showMessage(71 + storyIndex);
	}

	// Open the closing text page.
	private void startEnding()
	{
		state = 7;
		frameCount = 0;
		scrollPos = 0;
		scrollMax = 0;
		KeyEvents.completeEvents();
		GameCanvas.music.switchTo(8);
	}

	// Scroll the closing text and return to the menu when the player confirms.
	private static void updateEnding()
	{
		switch (KeyEvents.getActiveKey())
		{
			case 3:
			case 13:
				if (scrollPos > 0)
					scrollPos -= 14;
				if (scrollPos < 0)
				{
					scrollPos = 0;
					return;
				}
				break;
			case 9:
			case 14:
				if (scrollPos < scrollMax)
					scrollPos += 14;
				if (scrollPos >= scrollMax)
				{
					scrollPos = scrollMax;
					return;
				}
				break;
			case 23:
				KeyEvents.completeEvents();
				overlayImage = null;
				GameCanvas.music.stopAll();
				ScreenManager.switchTo(5);
		}
	}

	// Draw the closing text page.
	private static void drawEnding()
	{
		showMessage(77);
	}

	// Draw a scrollable text page, with scroll arrows when the text overflows.
	public static void showMessage(int index)
	{
		int px = originX;
		int py = originY + 18;
		GameCommon.drawBackground();
		// The text area is what is left of 204 pixels after the arrow sprite and margins.
		// scrollMax is only known after the text is drawn, so the update handlers clamp against
		// the value from the last painted frame.
		int textHeight = 204 - (frameHeight * 3) / 4 - 11 - 20;
		GameCommon.drawFrame(px + 7, py + 7, 162, textHeight + 8);
		int textX = 11 + px;
		int textY = 11 + py;
		Draw.saveClip();
		Draw.setClipRect(textX - 4, textY, 158, textHeight);
		GameCommon.drawWrappedText(textX + 4 + 2, textY + 4 - scrollPos, 146, textHeight, index, 1, 0);
		Draw.restoreClip();
		// 14 pixels of margin are added under the last text line before comparing with the visible
		// height.
		GameCommon.advance += 14;
		scrollMax = 0;
		if (GameCommon.advance > textHeight)
		{
			scrollMax = -textHeight + GameCommon.advance;
			if (scrollPos > 0)
				Draw.drawImageRegion(overlayImage, px + (176 - frameWidth >> 1), py - 4, frameWidth * 2, 0, frameWidth, frameHeight, 0);
			if (scrollPos < scrollMax)
				Draw.drawImageRegion(overlayImage, px + (176 - frameWidth >> 1), py + 204 - frameHeight - 19, frameWidth * 3, 0, frameWidth, frameHeight, 0);
		}
	}

	// Show the help text first when nothing is completed yet, otherwise start play directly.
	private void checkResume()
	{
		int groupBase = GameCommon.countCompleted(0);
		// When countCompleted(0) is 0, the help page comes first, and its confirm key starts the
		// timer.
		if (groupBase == 0)
		{
			startHelp();
			return;
		}
		resetTimer();
		state = 0;
	}

	// Handle player movement, cell marking, and transitions while a puzzle is active.
	private void updatePlaying()
	{
		// Translate the active key into the matching cursor move or mark action.
		switch (KeyEvents.getActiveKey())
		{
			case 5:
			case 15:
				moveCursor(-1, 0);
				break;
			case 3:
			case 13:
				moveCursor(0, -1);
				break;
			case 6:
			case 17:
				pressCell();
				break;
			case 11:
			case 12:
				markCell();
				break;
			case 7:
			case 16:
				moveCursor(1, 0);
				break;
			case 9:
			case 14:
				moveCursor(0, 1);
				break;
		}
		tickTimer();
	}

	// Draw the static board grid, fills, clues, and cursor frame around the game board.
	private void drawPlaying()
	{
		drawBoardAll();
		drawTimerBar();
		drawCursorBox();
	}

	// Move the player's cursor while clamping it to the grid limits.
	private void moveCursor(int dx, int dy)
	{
		cursorCol += dx;
		cursorRow += dy;
		if (cursorCol < 0)
			cursorCol = 0;
		if (cursorCol >= cols)
			cursorCol = cols - 1;
		if (cursorRow < 0)
			cursorRow = 0;
		if (cursorRow >= rows)
			cursorRow = rows - 1;
	}

	// Fill the cell under the cursor, or clear it if it is crossed.
	private void pressCell()
	{
		// Filled cells (mark 1) ignore the key, so a fill can never be undone.
		byte cell = marks[cursorRow][cursorCol];
		switch (cell)
		{
			// empty player mark: animate a correct fill or apply the penalty
			case 0:
				byte cell1 = solution[cursorRow][cursorCol];
				if (cell1 == 1)
				{
					enterFilled();
					break;
				}
				// A wrong fill ends as a cross (mark 2), so the same cell cannot be charged twice.
				enterPenalty();
				break;
			// crossed cell: clear the mark.
			case 2:
				enterCleared();
				break;
		}
	}

	// Cross out an empty cell or clear a crossed one.
	private void markCell()
	{
		byte cell = marks[cursorRow][cursorCol];
		switch (cell)
		{
			case 0:
				enterCrossed();
				break;
			case 2:
				enterCleared();
				break;
		}
	}

	// Start the fill animation for a correct cell.
	private void enterFilled()
	{
		state = 1;
		frameCount = 0;
		GameCanvas.music.switchTo(5);
	}

	// Commit the fill once the animation has run, then check whether the puzzle is solved.
	private void updateFilled()
	{
		// The mark is written only once frameCount reaches 3, so the grid keeps showing the old
		// mark during the animation.
		if (frameCount >= 3)
			marks[cursorRow][cursorCol] = 1;
		else
			return;
		if (isSolved())
		{
			startBonusPhase();
			return;
		}
		state = 0;
	}

	// Draw the fill animation on the cell under the cursor.
	private void drawFilled()
	{
		drawBoardAll();
		drawTimerBar();
		drawTileAt(cursorCol, cursorRow, 0, frameCount);
		drawCursorBox();
	}

	// Check whether every cell whose solution is filled has also been filled by the player.
	private boolean isSolved()
	{
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < cols; x++)
			{
				// Only solution cells matter, so crosses and unmarked empty cells never block a
				// solve. A mark of 1 is only ever set where the solution is 1.
				if ((solution[y][x] != 1) || (marks[y][x] == 1))
					continue;
				return false;
			}
		}
		return true;
	}

	// Start crossing out the cell under the cursor.
	private void enterCrossed()
	{
		state = 2;
		frameCount = 0;
		GameCanvas.music.switchTo(6);
	}

	// Commit the cross mark once the animation has run.
	private void updateCrossed()
	{
		if (frameCount >= 3)
			marks[cursorRow][cursorCol] = 2;
		else
			return;
		state = 0;
	}

	// Draw the cross mark animation.
	private void drawCrossed()
	{
		drawBoardAll();
		drawTimerBar();
		drawTileAt(cursorCol, cursorRow, 1, frameCount);
		drawCursorBox();
	}

	// Start clearing the cross mark under the cursor.
	private void enterCleared()
	{
		state = 3;
		frameCount = 0;
		GameCanvas.music.switchTo(6);
	}

	// Clear the mark once the animation has run.
	private void updateCleared()
	{
		if (frameCount >= 3)
			marks[cursorRow][cursorCol] = 0;
		else
			return;
		state = 0;
	}

	// Draw the cross mark animation in reverse.
	private void drawCleared()
	{
		drawBoardAll();
		drawTimerBar();
		// frameCount runs 0..3 here, so the cross frames are shown from 3 down to 0.
		drawTileAt(cursorCol, cursorRow, 1, 3 - frameCount);
		drawCursorBox();
	}

	// Start the penalty for filling a wrong cell; each mistake costs more time.
	private void enterPenalty()
	{
		state = 4;
		frameCount = 0;
		// stage counts the wrong fills before this one. The first costs 120 seconds, the second
		// 240, and every later one 480.
		switch (stage)
		{
			case 0:
				pendingDelay = 120;
				break;
			case 1:
				pendingDelay = 240;
				break;
			default:
				pendingDelay = 480;
				break;
		}
		stage++;
		GameCanvas.music.switchTo(6);
	}

	// Add the penalty time in growing steps, then cross out the wrong cell.
	private void updatePenalty()
	{
		if (frameCount >= 8)
			marks[cursorRow][cursorCol] = 2;
		else
		{
			// Each of the 8 frames adds pendingDelay >> (7 - frameCount), so the time ramps up in
			// growing steps. For 120, frames 0..6 add 0, 1, 3, 7, 13, 24 and 36. Frame 7 adds 35,
			// because a step is capped at pendingDelay - 1. The cap always leaves at least one
			// second for the final add below.
			int groupBase = pendingDelay >> (8 - (frameCount + 1));
			int delta = groupBase;
			if (groupBase >= pendingDelay)
				delta = pendingDelay - 1;
			addTime(delta);
			pendingDelay -= delta;
			return;
		}
		// state is reset to 0 before the last addTime, so a timeout or warning raised by that call
		// is not overwritten.
		state = 0;
		if (pendingDelay > 0)
		{
			addTime(pendingDelay);
			return;
		}
	}

	// Draw the wrong cell being crossed and the penalty indicator rising from it.
	private void drawPenalty()
	{
		drawBoardAll();
		drawTimerBar();
		if (frameCount < 3)
		{
			drawTileAt(cursorCol, cursorRow, 1, frameCount);
		}
		else
		{
			drawTileAt(cursorCol, cursorRow, 1, 3);
		}
		drawCursorBox();
		// stage has already been incremented, so stage - 1 picks icon frame 0, 1 or 2, matching
		// the 120, 240 and 480 second penalties. Any mistake past the third reuses frame 2.
		int idx = stage - 1;
		if (stage > 3)
			idx = 2;
		int dx = 0;
		// In the right half of the board the icon is shifted one column left, which keeps the
		// 16-pixel-wide icon over the grid.
		if (cursorCol > (cols / 2))
			dx = -1;
		drawPenaltyIcon(cursorCol + dx, cursorRow, idx, frameCount);
	}

	// Draw the penalty indicator frame for the given mistake count, floating up over a cell.
	private void drawPenaltyIcon(int col, int row, int stage, int ticks)
	{
		// These locals shadow the static originX and originY viewport fields. Here they are the
		// top-left of cell (0, 0), inside the 1-pixel frame and the border line.
		int originX = boardX + 1 + 1;
		int originY = boardY + 1 + 1;
		int x = originX + (col * (cellSize + 1));
		int y = originY + (row * (cellSize + 1));
		// The icon rises 2 pixels per frame and shifts 2 pixels sideways on alternating pairs of
		// frames.
		int gap = (ticks >> 1) & 1;
		int sx = x + (cellSize >> 1) + (gap << 1);
		int sy = y - (ticks << 1);
		Draw.drawImageRegion(images[3], sx, sy, stage * 16, 0, 16, 10, 0);
	}

	// Draw the entire board including grid, marked cells, clue panels and clue numbers.
	private void drawBoardAll()
	{
		drawGrid();
		drawFilledCells();
		drawRowCluePanel();
		drawColCluePanel();
		drawRowClues();
		drawColClueNumbers();
	}

	// Draw the board background and all grid lines.
	private void drawGrid()
	{
		Draw.fillRectColored(boardX, boardY, boardW, boardH, bgColor);
		int x1 = innerX;
		int y1 = innerY;
		int x2 = (innerX + innerW) - 1;
		int y2 = (innerY + innerH) - 1;
		// Cell k starts at innerX + 1 + k * (cellSize + 1), and each grid line sits on the pixel
		// after a cell.
		int lineY = y1 + cellSize + 1;
		// sinceThick starts at 1 so that the line after every fifth cell gets the accent color.
		// For 15x15 these are the lines after rows 5 and 10. A 5x5 board has only 4 inner lines
		// and no accent.
		int sinceThick = 1;

		// horizontal gridlines.
		for (int row = 1; row <= (rows - 1); row++)
		{
			if (sinceThick == 5)
			{
				// accent line every 5 cells
				Draw.drawLineColored(x1, lineY, x2, lineY, accentColor);
				sinceThick = 0;
			}
			else
			{
				Draw.drawLineColored(x1, lineY, x2, lineY, gridColor);
			}
			sinceThick++;
			lineY += cellSize + 1;
		}

		// vertical gridlines.
		int lineX = x1 + cellSize + 1;
		sinceThick = 1;
		for (int col = 1; col <= (cols - 1); col++)
		{
			if (sinceThick == 5)
			{
				Draw.drawLineColored(lineX, y1, lineX, y2, accentColor);
				sinceThick = 0;
			}
			else
			{
				Draw.drawLineColored(lineX, y1, lineX, y2, gridColor);
			}
			sinceThick++;
			lineX += cellSize + 1;
		}

		// Inner border rectangle in the grid color.
		Draw.drawRectColored(x1, y1, innerW, innerH, gridColor);
	}

	// Draw the row-clue panel itself plus the highlighted entry for the cursor's row.
	private void drawRowCluePanel()
	{
		// panel background strip for the whole row-clue area.
		Draw.drawImageAt(images[4], clueX, clueY);

		// overlay the highlighted entry for the cursor's row.
		int rowY = clueY + cursorRow * cursorStepY;
		Draw.drawImageAt(images[6], clueX, rowY);
	}

	// Draw the clue for each row, skipping rows that are already complete.
	private void drawRowClues()
	{
		int y = clueY;
		for (int row = 0; row < rows; row++)
		{
			byte runCount = rowRunCounts[row];
			// Clues are right-aligned: the last run is drawn rightmost, and each earlier one steps
			// left by clueCellW + 3. A complete row hides its clue, and a row with no runs draws
			// nothing.
			int x = (clueX + rowClueWidth) - (clueCellW + 1);
			if (!isRowFull(row))
			{
				for (int slot = runCount - 1; slot >= 0; slot--)
				{
					drawDigit(x, y + 2, rowRuns[row][slot]);
					x -= (clueCellW + 2) + 1;
				}
			}
			y += cellSize + 1;
		}
	}

	// Draw the column-clue panel itself plus the highlighted entry for the cursor's column.
	private void drawColCluePanel()
	{
		// panel background strip for the whole column-clue area.
		Draw.drawImageAt(images[5], colClueX, colClueY);

		// overlay the highlighted entry for the cursor's column.
		int x = colClueX + cursorCol * cursorStepX;
		Draw.drawImageAt(images[7], x, colClueY);
	}

	// Draw the clue for each column, skipping columns that are already complete.
	private void drawColClueNumbers()
	{
		int x = colClueX;
		for (int col = 0; col < cols; col++)
		{
			byte runCount = colRunCounts[col];
			// Column clues stack upward from the panel bottom in the same way, with the last run
			// lowest.
			int y = (colClueY + colClueHeight) - (clueCellH + 1);
			if (!isColFull(col))
			{
				for (int slot = runCount - 1; slot >= 0; slot--)
				{
					drawDigit(x + 2, y, colRuns[col][slot]);
					y -= (clueCellH + 2) + 1;
				}
			}
			x += cellSize + 1;
		}
	}

	// Draw one digit glyph from the clue sprite sheet at the given position.
	private void drawDigit(int x, int y, int digit)
	{
		// Glyph n sits at column n - 1 of the sheet, and stored runs are always at least 1.
		Draw.drawImageRegion(images[0], x, y, (digit - 1) * clueCellW, 0, clueCellW, clueCellH, 0);
	}

	// Draw a mark tile for every grid position the player has marked.
	private void drawFilledCells()
	{
		int startX = boardX + 1;
		int startY = boardY + 1;
		int y = startY + 1;
		for (int row = 0; row < rows; row++)
		{
			int x = startX + 1;
			for (int col = 0; col < cols; col++)
			{
				byte mark = marks[row][col];
				// A mark of 1 uses tile row 0 (fill) and a mark of 2 uses row 1 (cross). Frame 3
				// is the finished tile.
				if (mark > 0)
					drawTile(x, y, mark - 1, 3);
				x += (cellSize + 1);
			}
			y += (cellSize + 1);
		}
	}

	// Copy one mark tile from the sprite sheet for the requested type and animation frame.
	private void drawTile(int x, int y, int type, int frame)
	{
		int sx = frame * tileWidth;
		int sy = type * tileHeight;
		Draw.drawImageRegion(images[1], x, y, sx, sy, tileWidth, tileHeight, 0);
	}

	// Draw a mark tile at one grid cell's screen position using the given animation
	// frame.
	private void drawTileAt(int col, int row, int markColor, int frame)
	{
		int startX = boardX + 1 + 1;
		int startY = boardY + 1 + 1;
		int x = startX + (col * (cellSize + 1));
		int y = startY + (row * (cellSize + 1));
		drawTile(x, y, markColor, frame);
	}

	// Draw the cursor frame around the cell under the cursor.
	private void drawCursorBox()
	{
		int startX = boardX + 1;
		int startY = boardY + 1;
		int x = startX + (cursorCol * (cellSize + 1));
		int y = startY + (cursorRow * (cellSize + 1));
		// The cursor sprite is placed 2 pixels up and left of the cell, covering the border line
		// around it.
		Draw.drawImageAt(images[2], x - 1, y - 1);
	}

	// Reset the timer back to 0.
	private void resetTimer()
	{
		elapsed = 0;
		subTick = 0;
	}

	// Add one second to the elapsed time every 20 frames.
	private void tickTimer()
	{
		subTick++;
		// 20 update frames count as one second. The timer only ticks from updatePlaying, so it
		// stands still during mark animations, the warning and the pause dialog. Penalties add
		// their seconds directly instead.
		if (subTick >= 20)
		{
			subTick = 0;
			addTime(1);
		}
	}

	// Add seconds to the elapsed time, handling timeout and the time warning.
	private void addTime(int delta)
	{
		elapsed += delta;
		// 1800 seconds is the 30-minute limit, and 1740 puts the warning at one minute left. The
		// warning waits while pendingDelay > 1, so it is not raised in the middle of a penalty
		// count-up. warned keeps it to once per puzzle.
		if (elapsed >= 1800)
			onTimeout();
		else if (pendingDelay <= 1 && !warned && elapsed >= 1740)
			triggerWarning();
	}

	// Draw the remaining time.
	private void drawTimerBar()
	{
		int secondsLeft = 1800 - elapsed;
		if (secondsLeft < 0)
			secondsLeft = 0;
		int originX = ((GameCanvas.width - 176) >> 1);
		int originY = ((GameCanvas.height - 220) >> 1);
		GameCommon.drawTimer(originX + timerOffsetX, originY + timerOffsetY, secondsLeft);
	}

	// Fail the puzzle once the 30-minute timer reaches zero.
	private void onTimeout()
	{
		state = 11;
		frameCount = 0;
		GameCanvas.music.switchTo(4);
	}

	// Leave the puzzle screen once the time-up message has been shown long enough.
	private void updateTimeUp()
	{
		if (frameCount > 32)
			ScreenManager.switchTo(13);
	}

	// Draw the time-up message on top of the board (board stays visible).
	private void drawTimeUp()
	{
		drawBoardAll();
		drawTimerBar();
		int w = GameCommon.getTextWidth(83);
		int x = originX + ((176 - w) >> 1);
		int y = originY + 14;
		int boxW = w + padding * 3;
		GameScreen.drawCenteredImage(labelImage, x + (w >> 1), y - 3, boxW);
		GameCommon.drawText(x, y - 3, 83, 0);
	}

	// Compute the bonus score from the just-solved level and switch into the bonus screen.
	private void startBonusPhase()
	{
		state = 10;
		frameCount = 0;
		// This is counted before setupBonus stores the result for this level.
		solvedBefore = GameCommon.countCompleted(GameCommon.getChoice(0));
		setupBonus();
		images[8] = ResourceLoader.getImage(47 + level);
		phase = 0;
		revealStep = 0;
		bonusDone = false;
		bonusAccum = 0;
		remainingTime = 1800 - elapsed;
		pendingBonusTime = remainingTime;
		KeyEvents.completeEvents();
		GameCommon.lastFrame = -1;
		GameCanvas.music.switchTo(3);
	}

	// Skip the bonus count-up, or continue to the next level or leave once it is done.
	private void updateBonus()
	{
		// The solved splash stays for 40 frames before the stats screen takes keys.
		if (frameCount > 40)
			phase = 1;
		if (phase == 1)
			switch (KeyEvents.getActiveKey())
			{
				case 6:
				case 17:
					if (!bonusDone)
					{
						// The first confirm press skips the reveal and the count-up, showing the
						// full time bonus at once. After that, only key 23 leaves.
						revealStep = 80;
						bonusAccum = 1800 - elapsed;
						bonusDone = true;
						return;
					}
					break;
				case 23:
					if (!bonusDone)
					{
						revealStep = 80;
						bonusAccum = 1800 - elapsed;
						bonusDone = true;
						return;
					}
					int groupBase = GameCommon.getChoice(0);
					// solvedBefore was counted before setupBonus stored this score. The text page
					// therefore opens only when the count stood at 14 at solve time and is 15 now.
					// Group 3 goes to the closing page instead.
					if (solvedBefore == 14 && GameCommon.countCompleted(groupBase) == 15)
					{
						if (groupBase == 3)
						{
							startEnding();
							return;
						}
						startStory(GameScreen.levelOrder[groupBase]);
						return;
					}
					ScreenManager.switchTo(13);
					return;
			}
	}

	// Draw the solved message, then the stats screen counting the time bonus into the score.
	private void drawBonus()
	{
		if (phase == 0)
		{
			drawBoardAll();
			drawTimerBar();
			int w = GameCommon.getTextWidth(80);
			int x = originX + ((176 - w) >> 1);
			int y = originY + 14;
			int boxW = w + padding * 3;
			GameScreen.drawCenteredImage(labelImage, x + (w >> 1), y, boxW);
			GameCommon.drawText(x, y, 80, 0);
			return;
		}
		GameCommon.drawBackground();
		int px = originX + 11;
		int py = originY + 14;
		GameCommon.drawFrame(px - 3, py - 3, 160, 182);
		int valueX = px + 154 - 39;
		GameCommon.drawText(px + 3, py + 3 + 0, 67, 0);
		py += 22;
		GameCommon.drawText(px + 3, py + 3, 31, 0);
		int minutes = remainingTime / 60;
		int seconds = remainingTime - minutes * 60;
		GameCommon.drawNumber(valueX - 9, py + 3, minutes, 0);
		GameCommon.drawGlyph(valueX + 9, py + 3, 43, 0);
		GameCommon.drawNumber(valueX + 18, py + 3, seconds, 0);
		py += 44;
		GameCommon.drawPatternTile(px + 3 + 77, py + 3, images[8], difficulty, frameCount, 4, level, true);
		py += 33;
		GameCommon.drawText(px + 3, py + 3, 68, 0);
		GameCommon.drawNumberDigits(valueX, py + 3, maxBonus, 4);
		py += 22;
		// Lines appear as revealStep passes 20 and then 40. The total shows the size bonus plus
		// the time counted so far, ending at the score stored in setupBonus.
		if (revealStep > 20)
		{
			GameCommon.drawText(px + 3, py + 3, 69, 0);
			GameCommon.drawNumberDigits(valueX, py + 3, timeLeft, 4);
			py += 22;
		}
		if (revealStep > 40)
		{
			GameCommon.drawText(px + 3, py + 3, 70, 0);
			GameCommon.drawNumberDigits(valueX, py + 3, bonusTotal + bonusAccum, 4);
		}
		GameCommon.drawArrows(1);
		if (revealStep < 80)
			revealStep++;
		// The count-up starts once revealStep passes 60. It moves 60 seconds per painted frame
		// while a whole minute remains, then 1 second per frame. With 125 seconds left it takes 2
		// + 5 = 7 frames.
		if (!bonusDone && revealStep > 60)
		{
			int minutes2 = pendingBonusTime / 60;
			int seconds2 = pendingBonusTime - minutes2 * 60;
			if (minutes2 > 0)
			{
				bonusAccum += 60;
				pendingBonusTime -= 60;
				return;
			}
			if (seconds2 > 0)
			{
				bonusAccum++;
				pendingBonusTime--;
				return;
			}
			bonusDone = true;
		}
	}

	// Store the completion time and score, and work out the size and time bonuses.
	private void setupBonus()
	{
		GameCommon.setBestTime(level, elapsed);
		// The score is the seconds left plus the size bonus. A 10x10 solved after 600 seconds
		// scores 1200 + 500 = 1700.
		int bonus = 1800 - elapsed;
		int score = bonus;
		timeLeft = bonus;
		switch (difficulty)
		{
			case 5:
				score += 250;
				maxBonus = 250;
				break;
			case 10:
				score += 500;
				maxBonus = 500;
				break;
			case 15:
				score += 1000;
				maxBonus = 1000;
				break;
		}
		bonusTotal = maxBonus;
		GameCommon.setScore(level, score);
		if (GameCommon.isBetterTime(level, elapsed))
			GameCommon.setBestTime(level, elapsed);
	}

	// Return true when every filled cell in the row has been correctly marked by the player.
	private boolean isRowFull(int row)
	{
		for (int col = 0; col < cols; col++)
		{
			byte mark = marks[row][col];
			byte ans = solution[row][col];
			if ((ans == 1) && (mark != ans))
				return false;
		}
		return true;
	}

	// Return true when every filled cell in the column has been correctly marked by the player.
	private boolean isColFull(int col)
	{
		for (int row = 0; row < rows; row++)
		{
			byte mark = marks[row][col];
			byte ans = solution[row][col];
			if ((ans == 1) && (mark != ans))
				return false;
		}
		return true;
	}

}
