/*
 * Runs the menu screens of a puzzle game inside a 176x220 layout centred on the canvas: intro
 * logo, language and sound prompts, title, main menu, set selection, level grid, score list,
 * settings, help, about, credits, quit and link screens. The public init, update and paint methods
 * each switch on the inherited stateId and call the matching enter, update or paint method. A
 * screen's enter method must therefore fill the images array and its tables before its paint runs,
 * and release drops them again. Screens move on by passing a state number to
 * ScreenManager.switchTo. The score list and help screens share static scroll fields that their
 * paint methods recompute each frame, while about and credits keep their scroll state on
 * NonogramScreen.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvasBase 
{
	/**
	 * Size of the layout area; initLayout centres it on the real canvas through originX and
	 * originY.
	 */
	private static final int SCREEN_WIDTH = 176;
	private static final int SCREEN_HEIGHT = 220;

	// level list screen
	private static final int ICON_CELL_SIZE = 36;
	private static final int MUSIC_ON_LABEL_Y = 130;
	private static final int MUSIC_OFF_LABEL_Y = 150;
	private static final int FOOTER_Y = 180;
	private static final int SPLASH_LOGO_Y = 5;

	// level map screen
	private static final int LEVEL_MAP_COLUMNS = 5;
	private static final int LEVEL_MAP_ROWS = 3;
	/**
	 * Fifteen level slots per set, the same count the code compares completion totals against to
	 * decide that a set is fully done.
	 */
	private static final int LEVEL_MAP_COUNT = LEVEL_MAP_COLUMNS * LEVEL_MAP_ROWS;
	/**
	 * Stride of one level entry in levelInfo; loadMapData fills only indexes 0 to 4, so the
	 * remaining ints of each entry stay zero.
	 */
	private static final int LEVEL_MAP_ENTRY_SIZE = 8;
	/**
	 * Entry slot that holds the best time; drawLevelSlot treats any nonzero value there as solved.
	 */
	private static final int LEVEL_MAP_SOLVED_INDEX = 4;
	private static final int THUMBNAIL_X = 102;
	private static final int THUMBNAIL_Y = 34;
	private static final int THUMBNAIL_SIZE = 66;
	private static final int THUMBNAIL_FRAME = 3;
	private static final int MAP_HEADER_SIZE = 30;
	private static final int SLOT_LEFT_MARGIN = 8;
	private static final int TIMER_X = 12;
	private static final int TIMER_Y = 38;

	// setting screen
	private static final int SETTING_ROW_HEIGHT = 32;
	private static final int SETTING_VALUE_Y = 15;
	private static final int SETTING_START_Y = 50;
	/**
	 * Stride of one row in settingTables: label text, current value, value count, first value
	 * text.
	 */
	private static final int SETTING_ROW_SIZE = 4;
	private static final int MUSIC_SETTING_ON = 0;
	private static final int BACK_ROW = 3;
	private static final int ABOUT_ROW = 4;
	private static final int SETTING_MUSIC_ROW = 0;
	private static final int SETTING_LANGUAGE_ROW = 1;
	private static final int SETTING_THEME_ROW = 2;
	/**
	 * Five selectable setting rows: three value rows (music, language, theme) followed by BACK_ROW
	 * and ABOUT_ROW, which are drawn as plain text.
	 */
	private static final int SETTING_ROWS = 5;

	// scroll list screen
	private static final int SCROLL_ROW_HEIGHT = 14;
	private static final int SCROLL_PAGE_SIZE = 15;
	private static final int SCROLL_LAST_TAB = 5;
	private static final int SCROLL_PANEL_HEIGHT = 204;
	private static final int SCROLL_CONTENT_X = 14;
	private static final int SCROLL_CONTENT_Y = 11;

	// help screen
	private static final int HELP_SCROLL_Y_OFFSET = 18;
	private static final int HELP_LAST_TAB = 5;
	private static final int HELP_CONTENT_TOP_EXTRA = 42;
	private static final int HELP_CONTENT_Y_OFFSET = 14;
	private static final int UI_THEME_IMAGE = 160;
	private static final int ICON_SHEET_IMAGE = 158;
	private static final int DEFAULT_ICON_SHEET_SPACING = 4;
	/**
	 * The help icon sheet is cut vertically into this many equal bands, and paintHelp draws one
	 * band by its index.
	 */
	private static final int HELP_ICON_SHEET_ROW_COUNT = 6;

	// direct messages and link screen
	private static final int ABOUT_TEXT = 88;
	private static final int CREDITS_TEXT = 89;
	/**
	 * Marks a help text block as absent for the current tab, so paintHelp skips it and adds no
	 * height for it.
	 */
	private static final int TAB_NONE = -1;

	/**
	 * Offset of the layout area on the canvas, recomputed by initLayout on every init.
	 */
	private static int originX;
	private static int originY;
	/**
	 * Cursor row shared by the language, sound, settings and quit screens; each enter method sets
	 * it before its screen is used.
	 */
	private int selectedIndex;

	// level list screen
	private int levelSelectionIndex;
	/**
	 * Set after the first intro; later intros skip the language screen and go straight to the
	 * sound prompt.
	 */
	public static boolean tutorialShown;
	// level select screen
	public static byte[] levelOrder = { 0, 5, 2, 4, 1, 3 };
	private int levelCount;
	/**
	 * Main menu entries, four bytes each: x, y, icon frame and target state, loaded by
	 * loadListData.
	 */
	private byte[] menuTables;
	/**
	 * Pixel offset of the scrolling name under the main menu; bgScrollDelay counts down the frames
	 * before scrolling starts after the selection changes.
	 */
	private int levelScroll;
	private int bgScrollDelay;
	private int logoFrame;
	// title screen
	private Image promptImage;
	private Image titleImage;
	// level map screen
	private int selectedLevelOffset;
	private int selectedLevelIndex;
	private int selectedLevelScore;
	private int cursorIndex;
	/**
	 * Per-slot data for the level grid, LEVEL_MAP_ENTRY_SIZE ints per slot, built by loadMapData.
	 */
	private int[] levelInfo;
	// setting screen
	private byte[] settingTables;
	// message screen
	private static int scrollIndex;
	private static int scrollMax;
	private static int rowStartY;
	private static int tabHighlightFrame;
	private static int rowTextSpacing;
	private static Image uiThemeImage;
	private static Image iconSheetImage;
	/**
	 * Vertical scroll offset of the score list and help content, kept between 0 and scrollMax by
	 * the update methods.
	 */
	private static int scrollPos;
	private static int frameWidth;
	private static int tabImageHeight;
	/**
	 * Per-tab flags that paintHelp sets to choose which icon band, if any, follows each text
	 * block.
	 */
	private static boolean hasIconBand;
	private static boolean hasFoundBand;
	private static boolean hasImageBand;
	private static boolean hasAltImageBand;
	private static boolean hasSpeechBand;
	private static boolean hasShortIconCluster;
	private static int bandSelectBase;
	private static int bandSelectExtra;
	private static int bandListBase;
	private static int bandListExtra;
	/**
	 * Eight image slots reused by each screen: slot 0 holds the header background, and the other
	 * slots change meaning per screen.
	 */
	private Image[] images;

	/**
	 * Resets scrolling and recreates the layout and image array before the state-specific setup,
	 * so each enter method writes into a fresh array. State 3 has no case, and states 12 and 14
	 * share the about screen.
	 */
	public final void init() 
	{
		GameCommon.resetScroll();
		initLayout();
		switch (stateId) 
		{
		case 0:
			loadLogo();
			break;
		case 1:
			readLanguage();
			break;
		case 2:
			readSound();
			break;
		case 4:
			loadTitleImages();
			break;
		case 5:
			enterLevelList();
			break;
		case 6:
			enterLevelSelect();
			break;
		case 7:
			enterLinkScreen();
			break;
		case 8:
			enterScrollList();
			break;
		case 9:
			enterSettings();
			break;
		case 10:
			initHelpScreen();
			break;
		case 11:
			enterQuit();
			break;
		case 12:
			enterAbout();
			break;
		case 13:
			enterMapScreen();
			break;
		case 14:
			enterAbout();
			break;
		case 15:
			enterCredits();
			break;
		}
	}

	/**
	 * Calls clearImages, which indexes the array, so this relies on init having allocated images
	 * first.
	 */
	public final void release() 
	{
		clearImages();
		levelInfo = null;
		menuTables = null;
		settingTables = null;
	}

	/**
	 * Events are completed after the dispatch, so a key press is handled by at most one screen
	 * update per frame.
	 */
	public final void update() 
	{
		switch (stateId) 
		{
		case 0:
			updateIntro();
			break;
		case 1:
			updateLanguage();
			break;
		case 2:
			updateSound();
			break;
		case 4:
			updateTitle();
			break;
		case 5:
			updateLevelList();
			break;
		case 6:
			updateLevelSelect();
			break;
		case 7:
			updateLinkScreen();
			break;
		case 8:
			updateScrollList();
			break;
		case 9:
			updateSettings();
			break;
		case 10:
			updateHelp();
			break;
		case 11:
			updateQuit();
			break;
		case 12:
			updateAbout();
			break;
		case 13:
			updateMap();
			break;
		case 14:
			updateAbout();
			break;
		case 15:
			updateCredits();
			break;
		}
		KeyEvents.completeEvents();
	}

	public final void paint() 
	{
		switch (stateId) 
		{
		case 0:
			paintIntro();
			break;
		case 1:
			paintLanguage();
			break;
		case 2:
			paintSound();
			break;
		case 4:
			paintTitle();
			break;
		case 5:
			paintLevelList();
			break;
		case 6:
			paintLevelSelect();
			break;
		case 7:
			paintLinkScreen();
			break;
		case 8:
			paintScrollList();
			break;
		case 9:
			paintSettings();
			break;
		case 10:
			paintHelp();
			break;
		case 11:
			paintQuit();
			break;
		case 12:
			paintAbout();
			break;
		case 13:
			paintMapSelect();
			break;
		case 14:
			paintAbout();
			break;
		case 15:
			paintCredits();
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Shared
	// //////////////////////////////////////////////////////////////////////////
	private void initLayout() 
	{
		// Example: on a 240x320 canvas originX = (240-176)>>1 = 32 and originY = (320-220)>>1 =
		// 50; a canvas smaller than the layout gives negative offsets.
		originX = (GameCanvas.width - SCREEN_WIDTH) >> 1;
		originY = (GameCanvas.height - SCREEN_HEIGHT) >> 1;
		images = new Image[8];
	}

	private void clearImages() 
	{
		for (int i = 0; i < 8; i++) 
		{
			images[i] = null;
		}

		images = null;
	}

	private void loadBackground() 
	{
		// Theme image 9 is the header backdrop drawn by drawHeader, and settings reloads it when
		// the theme changes.
		images[0] = GameCommon.getThemeImage(9);
	}

	/**
	 * Centres the header image assuming a width of 163, then centres the given text 2 pixels from
	 * the top.
	 */
	private void drawHeader(int textIndex) 
	{
		Draw.drawImageAt(images[0], (GameCanvas.width - 163) >> 1,
		        0);
		int textWidth = GameCommon.getTextWidth(textIndex);
		GameCommon.drawText((GameCanvas.width - textWidth) >> 1, 2, textIndex,
		        1);
	}

	/**
	 * Draws only the drop shadow behind a box, not the box itself. The two overlapping rectangles
	 * are each one pixel short on one axis, so the shadow has cut corners. Its colour follows
	 * setting 3, the theme value chosen on the settings screen, with the default branch covering
	 * theme 0 and any unknown value.
	 */
	private static void drawFrame(int x, int y, int width, int height,
	        int shadowSize) 
	{
		int shadowColor;
		switch (GameCommon.getSetting(3)) 
		{
		case 1:
			shadowColor = -7323584;
			break;
		case 2:
			shadowColor = -11449461;
			break;
		case 3:
			shadowColor = -11974327;
			break;
		case 4:
			shadowColor = -12616653;
			break;
		case 5:
			shadowColor = -9861995;
			break;
		default:
			shadowColor = -8492746;
			break;
		}
		// Offset by shadowSize on both axes so the shadow shows below and to the right of the
		// image drawn afterwards at x, y.
		Draw.fillRectColored(x + shadowSize + 1, y + shadowSize, width - 2,
		        height, shadowColor);
		Draw.fillRectColored(x + shadowSize, y + shadowSize + 1, width,
		        height - 2, shadowColor);
	}

	// //////////////////////////////////////////////////////////////////////////
	// intro
	// //////////////////////////////////////////////////////////////////////////

	private void loadLogo() 
	{
		images[1] = ResourceLoader.getImage(7);
	}

	private void updateIntro() 
	{
		// The logo stays for 16 frames, then the flow goes to the language prompt the first time
		// and to the sound prompt afterwards.
		if (frameCount >= 16) 
		{
			if (tutorialShown) 
			{
				ScreenManager.switchTo(2);
			}
			else 
			{
				tutorialShown = true;
				ScreenManager.switchTo(1);
			}
		}
	}

	private void paintIntro() 
	{
		Draw.fillRectColored(0, 0, GameCanvas.width, GameCanvas.height,
		        -1);
		Draw.drawImageAt(images[1],
		        (GameCanvas.width - 104) >> 1,
		        (GameCanvas.height - 61) >> 1);
	}

	// //////////////////////////////////////////////////////////////////////////
	// language
	// //////////////////////////////////////////////////////////////////////////
	private void readLanguage() 
	{
		// Starts the cursor on the stored language, setting 1.
		selectedIndex = GameCommon.getSetting(1);
	}

	private void updateLanguage() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			// Keys 3 and 13 move up, 9 and 14 move down; the cursor stays within the six entries
			// drawn by paintLanguage.
			if (selectedIndex > 0) 
			{
				selectedIndex--;
			}
			break;
		case 5:
		case 15:
			break;
		case 7:
		case 16:
			break;
		case 9:
		case 14:
			if (selectedIndex < 5) 
			{
				selectedIndex++;
			}
			break;
		case 6:
		case 17:
		case 23:
			// Keys 6, 17 and 23 confirm: the language is stored and the sound prompt follows.
			GameCommon.setLanguage(selectedIndex);
			ScreenManager.switchTo(2);
			break;
		}
	}

	private void paintLanguage() 
	{
		GameCommon.drawBackground();
		GameCommon.drawFrame(originX + 18, originY + 16,
		        140, 170);
		GameCommon.drawWrappedText(originX + 23, originY + 21,
		        130, 45,
		        0, 1,
		        0);
		int x = originX + 55;
		int y = originY + 80;
		for (int i = 0; i < 6; i++) 
		{
			// Language names are texts 1 to 6, the same range the language row of the settings
			// screen uses (first text 1, six values).
			GameCommon.drawText(x, y, 1 + i,
			        0);
			if (i == selectedIndex) 
			{
				// Glyph 68 marks the current row, 15 pixels left of the text.
				GameCommon.drawGlyph(originX + 40, y, 68,
				        0);
			}
			y += 16;
		}
		GameCommon.drawArrows(1);
	}

	// //////////////////////////////////////////////////////////////////////////
	// sound
	// //////////////////////////////////////////////////////////////////////////
	private void readSound() 
	{
		selectedIndex = GameCommon.getSetting(2);
	}

	private void updateSound() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			selectedIndex = 0;
			break;
		case 9:
		case 14:
			selectedIndex = 1;
			break;
		case 6:
		case 17:
		case 23:
			// Option 0 enables music and is stored as 0; any other choice stores 1, the same
			// encoding changeSetting uses.
			GameCommon.setSetting(2, selectedIndex == 0 ? 0 : 1);
			MusicPlayer.setEnabled(selectedIndex == 0);
			ScreenManager.switchTo(4);
			break;
		}
	}

	private void paintSound() 
	{
		GameCommon.drawBackground();
		GameCommon.drawFrame(originX + 18, originY + 55,
		        143, 110);
		GameCommon.drawWrappedText(originX + 23, originY + 60,
		        130, 45,
		        7, 1,
		        0);
		GameCommon.drawText(originX + 78, originY + 115,
		        8, 0);
		GameCommon.drawText(originX + 78, originY + 135,
		        9, 0);
		// Maps the two options to the y positions of the two labels drawn just above.
		int cursorY = selectedIndex == 1 ? 135 : 115;
		GameCommon.drawGlyph(originX + 63, originY + cursorY, 68,
		        0);
		GameCommon.drawArrows(1);
	}

	// //////////////////////////////////////////////////////////////////////////
	// title
	// //////////////////////////////////////////////////////////////////////////
	private void loadTitleImages() 
	{
		// The title and prompt images are kept only until the title is left; updateTitle clears
		// both.
		titleImage = ResourceLoader.getImage(159);
		promptImage = ResourceLoader.getPaletteImage(11, "P5");
		logoFrame = 0;
	}

	private void updateTitle() 
	{
		// Only keys 6 and 17 leave the title; other keys are ignored.
		switch (KeyEvents.getActiveKey()) 
		{
		case 6:
		case 17:
			titleImage = null;
			promptImage = null;
			ScreenManager.switchTo(5);
			break;
		}
	}

	private void paintTitle() 
	{
		Draw.fillRectColored(0, 0, GameCanvas.width, GameCanvas.height,
		        -5388586);
		Draw.drawImageAt(titleImage, originX, originY + SPLASH_LOGO_Y);

		// Text 85 is centred in the layout, and its backing image is stretched to the text width
		// plus 26 (18 + 8) by drawCenteredImage, centred on the text.
		int puzzleWidth = GameCommon.getTextWidth(85);
		int puzzleX = originX + ((SCREEN_WIDTH - puzzleWidth) >> 1);
		int contentWidth = puzzleWidth + 18;
		int contentY = originY + 176 + 15;
		drawCenteredImage(promptImage, puzzleX + (puzzleWidth >> 1),
		        contentY, contentWidth + 8);

		// blinking prompt
		if ((logoFrame & 15) > 3) 
		{
			GameCommon.drawText(puzzleX, contentY, 85, 0);
		}
		logoFrame++;
	}

	// //////////////////////////////////////////////////////////////////////////
	// level list
	// //////////////////////////////////////////////////////////////////////////
	private void enterLevelList() 
	{
		// Images, banner and entry data must be loaded before the first paint, because
		// paintLevelList indexes menuTables and images[1] and images[4] directly.
		loadListImages();
		GameCommon.loadBanner();
		loadListData();
		levelScroll = 0;
		bgScrollDelay = 0;

		GameCanvas.music.switchTo(0);
	}

	/**
	 * Entries form two columns, so up and down move by 2 and left and right by 1. Every move
	 * resets the name scroll and waits 15 frames before scrolling resumes. Example with 5 entries:
	 * from index 3, down needs 3 < 3 and does nothing.
	 */
	private void updateLevelList() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (levelSelectionIndex >= 2) 
			{
				levelSelectionIndex -= 2;
				levelScroll = 0;
				bgScrollDelay = 15;
			}
			break;
		case 5:
		case 15:
			if (levelSelectionIndex > 0) 
			{
				levelSelectionIndex--;
				levelScroll = 0;
				bgScrollDelay = 15;
			}
			break;
		case 7:
		case 16:
			if (levelSelectionIndex < levelCount - 1) 
			{
				levelSelectionIndex++;
				levelScroll = 0;
				bgScrollDelay = 15;
			}
			break;
		case 9:
		case 14:
			if (levelSelectionIndex < levelCount - 2) 
			{
				levelSelectionIndex += 2;
				levelScroll = 0;
				bgScrollDelay = 15;
			}
			break;
		case 6:
		case 17:
		case 23: 
		{
			// Music is stopped before leaving, and the fourth byte of the selected entry is the
			// state to switch to.
			GameCanvas.music.stopAll();
			int offset = levelSelectionIndex * 4;
			ScreenManager.switchTo(menuTables[offset + 3]);
			break;
		}
		}
	}

	private void paintLevelList() 
	{
		GameCommon.drawBackground();

		GameCommon.drawScrollingBanner(frameCount);
		Draw.drawImageAt(images[1], (GameCanvas.width - 163) >> 1,
		        originY + 8);

		// each entry: x, y, icon frame, target screen
		int offset = 0;
		for (int i = 0; i < levelCount; i++) 
		{
			// Masking with 0xff reads the stored coordinates as unsigned 0 to 255 instead of
			// negative bytes.
			drawListItem(originX + (menuTables[offset + 0] & 0xff),
			        originY + (menuTables[offset + 1] & 0xff) - 8,
			        menuTables[offset + 2], i == levelSelectionIndex);

			offset += 4;
		}

		// The selected entry's icon frame also picks the name shown under the menu; an icon frame
		// outside 0 to 5 leaves textIndex at 0.
		byte selectedName = menuTables[levelSelectionIndex * 4 + 2];
		int textIndex = 0;
		switch (selectedName) 
		{
		case 0:
			textIndex = 11;
			break;
		case 1:
			textIndex = 14;
			break;
		case 2:
			textIndex = 13;
			break;
		case 3:
			textIndex = 12;
			break;
		case 4:
			textIndex = 45;
			break;
		case 5:
			textIndex = 16;
			break;
		}
		drawScrollText(textIndex);
		GameCommon.drawArrows(1);
	}

	private void loadListImages() 
	{
		images[1] = GameCommon.getThemeImage(8);
		images[2] = GameCommon.loadThemedImage(10, 2, 0);
		images[3] = GameCommon.loadThemedImage(10, 2, 1);
		images[4] = GameCommon.getThemeImage(11);
	}

	/**
	 * True when the application property read by getWapLinkText is present, with any value
	 * including "NO".
	 */
	private boolean hasWapLink() 
	{
		String link = getWapLinkText();

		return link != null;
	}

	private void loadListData() 
	{
		// no wap
		if (!hasWapLink()) 
		{
			levelCount = 5;
			menuTables = ResourceLoader.getEntryData(151);
		}
		else 
		{
			// usual
			levelCount = 6;
			menuTables = ResourceLoader.getEntryData(150);
		}
	}

	/**
	 * images[2] and images[3] are the normal and highlighted icon strips; iconFrame picks a
	 * 36-pixel column, so frame 2 starts at x = 72 in the strip.
	 */
	private void drawListItem(int x, int y, int iconFrame, boolean selected) 
	{
		int frameImage = 2;
		if (selected) 
		{
			frameImage = 3;
		}
		drawFrame(x, y, ICON_CELL_SIZE, ICON_CELL_SIZE,
		        3);
		Draw.drawImageRegion(images[frameImage], x, y, ICON_CELL_SIZE
		        * iconFrame, 0, ICON_CELL_SIZE, ICON_CELL_SIZE, 0);
	}

	/**
	 * Shows the selected name in a clipped box 4 pixels inside the backing image. A name wider
	 * than the box less 9 pixels scrolls 2 pixels per frame after the delay. Once the offset
	 * passes the text width it resets to -bgWidth, so the text re-enters from the right. Example:
	 * bgWidth 98 and textWidth 120 scroll because 120 > 89, and after offset 122 the text restarts
	 * at x + 102. The scroll state advances here in paint, once per painted frame.
	 */
	private void drawScrollText(int textIndex) 
	{
		int x = (GameCanvas.width - 98) >> 1;
		int y = GameCanvas.height - 20;
		Draw.drawImageAt(images[4], x, y);

		int bgWidth = Draw.getImageWidth(images[4]);
		int textWidth = GameCommon.getTextWidth(textIndex);

		// The clip is saved and restored around the text so later drawing is not limited to the
		// name box.
		Draw.saveClip();
		Draw.intersectClip(x + 4, y + 0, bgWidth
		        - 8, 14);
		// scroll text that does not fit
		if (textWidth > bgWidth - 9) 
		{
			if (bgScrollDelay > 0) 
			{
				bgScrollDelay--;
			}
			else 
			{
				levelScroll += 2;
				if (levelScroll > textWidth) 
				{
					levelScroll = -bgWidth;
				}
			}
		}
		GameCommon.drawText(x + 4 - levelScroll, y + 0, textIndex,
		        0);
		Draw.restoreClip();
	}

	// //////////////////////////////////////////////////////////////////////////
	// level select
	// //////////////////////////////////////////////////////////////////////////
	private void enterLevelSelect() 
	{
		// Loads the header image, then starts on the first set, which also loads its preview.
		loadBackground();
		selectLevel(0);
	}

	private void updateLevelSelect() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 5:
		case 15:
			// Left and right walk through the six sets in levelOrder, positions 0 to 5.
			if (selectedLevelIndex > 0) 
			{
				selectLevel(selectedLevelIndex - 1);
			}
			break;
		case 7:
		case 16:
			if (selectedLevelIndex < 5) 
			{
				selectLevel(selectedLevelIndex + 1);
			}
			break;
		case 6:
		case 17:
		case 23:
			// The first set always opens; any other opens only when the previous set in levelOrder
			// has all 15 levels completed.
			if (selectedLevelIndex == 0) 
			{
				openLevel();
			}
			else 
			{
				// open only when the previous set is fully completed
				int passedNumber = GameCommon.countCompleted(levelOrder[selectedLevelIndex - 1]);
				if (passedNumber == 15) 
				{
					openLevel();
				}
			}

			break;
		// back
		case 22:
			ScreenManager.switchTo(5);
			break;
		}
	}

	private void paintLevelSelect() 
	{
		GameCommon.drawBackground();
		drawHeader(18);

		drawFrame(originX + 45, originY + 40, 88, 88,
		        3);
		Draw.drawImageAt(images[1], originX + 45, originY + 40);
		// Set descriptions are texts 19 to 24, one per display position.
		GameCommon.drawWrappedText(0, originY + 138, GameCanvas.width,
		        GameCanvas.height, 19 + selectedLevelIndex,
		        1, 0);

		// indicator
		if (selectedLevelIndex > 0) 
		{
			GameCommon.drawGlyph(originX + 15,
			        originY + 138, 51, 0);
		}

		if (selectedLevelIndex < 5) 
		{
			GameCommon.drawGlyph(originX + SCREEN_WIDTH
			        - 24, originY + 138, 68, 0);
		}

		paintLevelFooter();
		GameCommon.drawArrows(3);
	}

	private void paintLevelFooter() 
	{
		GameCommon.drawWrappedText(0, originY + 160, GameCanvas.width,
		        GameCanvas.height, 25, 1,
		        2);

		// completed levels of the set
		int y = originY + FOOTER_Y;
		int digitsWidth = 45;
		int x = (GameCanvas.width - digitsWidth) >> 1;
		GameCommon.drawNumber(x, y, selectedLevelScore, 2);
		GameCommon.drawGlyph(x + 18, y, 44,
		        2);
		GameCommon.drawNumber(x + 27, y, 15,
		        2);
	}

	/**
	 * Stores the set number and its completed count for the footer. The preview is image 34 plus
	 * the position when the set is open, and image 40 when the previous set is not yet fully
	 * completed.
	 */
	private void selectLevel(int index) 
	{
		selectedLevelOffset = levelOrder[index];
		selectedLevelIndex = index;
		selectedLevelScore = GameCommon.countCompleted(levelOrder[index]);
		if (index == 0) 
		{
			images[1] = ResourceLoader.getImage(34 + index);
		}
		else 
		{
			int passedNumber = GameCommon.countCompleted(levelOrder[index - 1]);
			if (passedNumber == 15) 
			{
				images[1] = ResourceLoader.getImage(34 + index);
			}
			else 
			{
				images[1] = ResourceLoader.getImage(40);
			}
		}
		selectedLevelScore = GameCommon.countCompleted(levelOrder[index]);
	}

	/**
	 * Choice 0 carries the set number into the level grid screen, which reads it in enterMapScreen
	 * and loadMapData.
	 */
	private void openLevel() 
	{
		GameCommon.setChoice(0, selectedLevelOffset);
		ScreenManager.switchTo(13);
	}

	// //////////////////////////////////////////////////////////////////////////
	// level map
	// //////////////////////////////////////////////////////////////////////////
	private void enterMapScreen() 
	{
		// loadMapData must run before setCursor, which reads levelInfo. The cursor starts on the
		// first unsolved slot, for example slot 4 when 4 are completed, or on slot 0 when all 15
		// are.
		loadBackground();
		loadMapImages();
		loadMapData();

		selectedLevelScore = GameCommon.countCompleted(GameCommon.getChoice(0));
		if (selectedLevelScore < 0) 
		{
			selectedLevelScore = 0;
		}
		if (selectedLevelScore == 15) 
		{
			setCursor(0);
		}
		else 
		{
			setCursor(selectedLevelScore);
		}
	}

	/**
	 * The cursor may go right only while it is below the completed count, and down only when the
	 * slot five ahead is at most that count. So it can reach the first unsolved level but no
	 * further. Example with 7 completed: from slot 2, down gives 2 + 4 = 6 < 7 and moves to slot
	 * 7. Up and left are limited only by slot 0 in moveCursor.
	 */
	private void updateMap() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			moveCursor(-LEVEL_MAP_COLUMNS);
			break;
		case 5:
		case 15:
			moveCursor(-1);
			break;
		case 6:
		case 17:
		case 23:
			startLevel();
			break;
		case 7:
		case 16:
			if (cursorIndex < selectedLevelScore) 
			{
				moveCursor(1);
			}
			break;
		case 9:
		case 14:
			if (cursorIndex + LEVEL_MAP_COLUMNS - 1 < selectedLevelScore) 
			{
				moveCursor(LEVEL_MAP_COLUMNS);
			}
			break;
		// back
		case 22:
			// Back (key 22) returns to set selection.
			ScreenManager.switchTo(6);
			break;
		}
	}

	private void paintMapSelect() 
	{
		GameCommon.drawBackground();
		drawHeader(MAP_HEADER_SIZE);
		paintGridItems();
		paintSelectedPreview();
		GameCommon.drawArrows(3);
	}

	private void loadMapImages() 
	{
		// images[3] is the preview frame, and images[4] and images[5] are the normal and selected
		// slot frames.
		images[3] = ResourceLoader.getImage(0);
		images[4] = GameCommon.loadThemedImage(1, 2, 0);
		images[5] = GameCommon.loadThemedImage(1, 2, 1);
	}

	/**
	 * Reads the chosen set's table: byte 0 is the entry count, then three bytes per entry
	 * (thumbnail size, x and y in images[1]). The global level number is the set times 15 plus the
	 * position, so set 2 covers levels 30 to 44. Slots past the count stay all zero and draw as
	 * unsolved.
	 */
	private void loadMapData() 
	{
		int offset = GameCommon.getChoice(0);
		images[1] = ResourceLoader.getImage(41 + offset);
		byte[] itemData = ResourceLoader.getEntryData(152 + offset);
		levelInfo = new int[LEVEL_MAP_COUNT * LEVEL_MAP_ENTRY_SIZE];

		// each entry: level number, thumbnail size, x, y, record
		int passedLevel = itemData[0];
		int baseIndex = offset * 15;
		int dataIndex = 1;
		int infoIndex = 0;

		for (int i = 0; i < passedLevel; i++) 
		{
			levelInfo[infoIndex + 0] = baseIndex;
			levelInfo[infoIndex + 1] = itemData[dataIndex + 0];
			levelInfo[infoIndex + 2] = itemData[dataIndex + 1];
			levelInfo[infoIndex + 3] = itemData[dataIndex + 2];
			levelInfo[infoIndex + LEVEL_MAP_SOLVED_INDEX] = GameCommon.getBestTime(baseIndex);

			dataIndex += 3;
			infoIndex += LEVEL_MAP_ENTRY_SIZE;
			baseIndex++;
		}
	}

	/**
	 * Reads field index of slot level from the flat levelInfo array.
	 */
	private int levelValueAt(int level, int index) 
	{
		return levelInfo[level * LEVEL_MAP_ENTRY_SIZE + index];
	}

	private void moveCursor(int offset) 
	{
		// Targets outside the 15 slots are ignored, so moves at the grid edges leave the cursor in
		// place.
		int targetLevel = cursorIndex + offset;
		if (targetLevel >= 0 && targetLevel < LEVEL_MAP_COLUMNS * LEVEL_MAP_ROWS) 
		{
			setCursor(targetLevel);
		}
	}

	/**
	 * Loads the preview pattern for the level under the cursor (image 47 plus the level number)
	 * and resets lastFrame and frameCount so the preview animation starts over.
	 */
	private void setCursor(int newCursorOffset) 
	{
		cursorIndex = newCursorOffset;
		int levelNumber = levelValueAt(newCursorOffset, 0);
		images[2] = ResourceLoader.getImage(47 + levelNumber);
		GameCommon.lastFrame = -1;
		frameCount = 0;
	}

	private void startLevel() 
	{
		// Choice 1 carries the global level number to state 64.
		GameCommon.setChoice(1, levelValueAt(cursorIndex, 0));
		ScreenManager.switchTo(64);
	}

	/**
	 * Lays out 5 columns by 3 rows, slots 34 pixels apart across and 29 down, starting 107 pixels
	 * below the top of the layout; i counts slots row by row to match levelInfo.
	 */
	private void paintGridItems() 
	{
		int startX = originX + SLOT_LEFT_MARGIN;
		int startY = originY + 107;

		int i = 0;
		for (int y = 0; y < LEVEL_MAP_ROWS; y++) 
		{
			int slotX = startX;
			for (int x = 0; x < LEVEL_MAP_COLUMNS; x++) 
			{
				drawLevelSlot(slotX, startY, i, i == cursorIndex);
				i++;
				slotX += 34;
			}
			startY += 29;
		}
	}

	private void drawLevelSlot(int x, int y, int slotIndex, boolean selected) 
	{
		drawFrame(x, y, 24, 24,
		        3);
		int frameIndex = 4;
		if (selected) 
		{
			frameIndex = 5;
		}
		Draw.drawImageAt(images[frameIndex], x, y);

		// A nonzero best time marks the slot solved; a solved slot shows its thumbnail and an
		// unsolved one shows glyph 36.
		int baseIndex = slotIndex * LEVEL_MAP_ENTRY_SIZE;
		boolean solved = levelInfo[baseIndex + LEVEL_MAP_SOLVED_INDEX] != 0;
		if (solved) 
		{
			int thumbSize = levelInfo[baseIndex + 1];
			int thumbX = levelInfo[baseIndex + 2];
			int thumbY = levelInfo[baseIndex + 3];
			// Centres the thumbnail in the 24-pixel slot; with thumbSize 16 the offset is
			// (24-16)>>1 = 4 on both axes.
			Draw.drawImageRegion(
			        images[1],
			        x + ((24 - thumbSize) >> 1),
			        y + ((24 - thumbSize) >> 1),
			        thumbX, thumbY, thumbSize, thumbSize, 0);
		}
		else 
		{
			GameCommon.drawGlyph(x + 7, y + 5, 36, 1);
		}

		int numberFrame = 2;
		if (selected) 
		{
			numberFrame = 0;
		}
		// The slot index itself is passed as the glyph index, drawn above the slot's top-left
		// corner with frame 0 when selected and frame 2 otherwise.
		GameCommon.drawGlyph(x - 2, y - 5, slotIndex,
		        numberFrame);

	}

	/**
	 * Draws the best-time clock and the preview frame; the animated pattern is drawn only when the
	 * level has a best time.
	 */
	private void paintSelectedPreview() 
	{
		int offset = cursorIndex;
		int levelNumber = levelValueAt(offset, 0);
		int time = GameCommon.getBestTime(levelNumber);
		int x = originX + THUMBNAIL_X;
		int y = originY + THUMBNAIL_Y;

		GameCommon.drawClock(originX + TIMER_X, originY + TIMER_Y, time);

		drawFrame(x, y, THUMBNAIL_SIZE, THUMBNAIL_SIZE, THUMBNAIL_FRAME);
		Draw.drawImageAt(images[3], x, y);

		if (time != 0) 
		{
			int info = levelValueAt(offset, 1);
			GameCommon.drawPatternTile(x + 2, y + 2, images[2], info,
			        frameCount, 4, levelNumber, false);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// setting
	// //////////////////////////////////////////////////////////////////////////
	private void enterSettings() 
	{
		loadBackground();
		initSettingsValues();
	}

	private void updateSettings() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (selectedIndex > 0) 
			{
				selectedIndex--;
			}
			break;
		case 9:
		case 14:
			// Up and down move over all five rows, and left and right change the value of the
			// first three rows through changeSetting.
			if (selectedIndex < SETTING_ROWS - 1) 
			{
				selectedIndex++;
			}
			break;
		case 5:
		case 15:
			changeSetting(-1);
			break;
		case 7:
		case 16:
			changeSetting(1);
			break;
		case 17:
		case 23:
			// Keys 17 and 23 switch to state 14 on BACK_ROW and state 15 on ABOUT_ROW; on the
			// value rows they return to the main menu.
			if (selectedIndex == BACK_ROW) 
			{
				ScreenManager.switchTo(14);
			}
			else if (selectedIndex == ABOUT_ROW) 
			{
				ScreenManager.switchTo(15);
			}
			else 
			{
				ScreenManager.switchTo(5);
			}
			break;

		// back
		case 22:
			ScreenManager.switchTo(5);
			break;
		}
	}

	private void paintSettings() 
	{
		GameCommon.drawBackground();
		drawHeader(12);

		// SETTING_START_Y is used without originY, so the rows are placed from the canvas top, not
		// the layout top.
		int y = SETTING_START_Y;
		// Draws the three value rows from settingTables; the last two rows follow as plain texts
		// 86 and 87, marked with frame 2 when selected.
		for (int i = 0; i < SETTING_ROWS - 2; i++) 
		{
			drawSettingRow(i, y, i == selectedIndex);
			y += SETTING_ROW_HEIGHT;
		}

		int rightArrow = 0;
		if (selectedIndex == BACK_ROW) 
		{
			rightArrow = 2;
		}
		GameCommon.drawWrappedText(0, y, GameCanvas.width, GameCanvas.height,
		        86, 1,
		        rightArrow);

		y += 16;
		rightArrow = 0;
		if (selectedIndex == ABOUT_ROW) 
		{
			rightArrow = 2;
		}
		GameCommon.drawWrappedText(0, y, GameCanvas.width, GameCanvas.height,
		        87, 1,
		        rightArrow);

		GameCommon.drawArrows(3);
	}

	/**
	 * Builds the three value rows from the stored settings; a row shows the text at its first
	 * value text plus the current value.
	 */
	private void initSettingsValues() 
	{
		// each row: label text, current value, value count, first value text
		settingTables = new byte[12];

		// row 1
		settingTables[0] = 32;
		settingTables[1] = GameCommon.getSetting(2);
		settingTables[2] = 2;
		settingTables[3] = 33;

		// row 2
		settingTables[4] = 36;
		settingTables[5] = GameCommon.getSetting(1);
		settingTables[6] = 6;
		settingTables[7] = 1;

		// row 3
		settingTables[8] = 35;
		settingTables[9] = GameCommon.getSetting(3);
		settingTables[10] = (byte) GameCommon.getThemeCount();
		settingTables[11] = 19;

		// one more choice for each fully completed set
		settingTables[10] = 1;
		int passedNumber;
		passedNumber = GameCommon.countCompleted(levelOrder[0]);
		if (passedNumber == 15) 
		{
			settingTables[10] = 2;
		}
		passedNumber = GameCommon.countCompleted(levelOrder[1]);
		if (passedNumber == 15) 
		{
			settingTables[10] = 3;
		}
		passedNumber = GameCommon.countCompleted(levelOrder[2]);
		if (passedNumber == 15) 
		{
			settingTables[10] = 4;
		}
		passedNumber = GameCommon.countCompleted(levelOrder[3]);
		if (passedNumber == 15) 
		{
			settingTables[10] = 5;
		}
		passedNumber = GameCommon.countCompleted(levelOrder[4]);
		if (passedNumber == 15) 
		{
			settingTables[10] = 6;
		}
	}

	private void drawSettingRow(int index, int y, boolean selected) 
	{
		GameCommon.drawWrappedText(0, y, GameCanvas.width, GameCanvas.height,
		        settingTables[index * SETTING_ROW_SIZE],
		        1, 0);

		// Value texts run from the row's first text; for example, language value 3 shows text 1 +
		// 3 = 4.
		int settingValue = settingTables[index * SETTING_ROW_SIZE
		        + 1];
		int frame = 0;
		if (selected) 
		{
			frame = 2;
		}
		GameCommon.drawWrappedText(
		        0,
		        y + SETTING_VALUE_Y,
		        GameCanvas.width,
		        GameCanvas.height,
		        settingTables[index * SETTING_ROW_SIZE + 3] + settingValue,
		        1, frame);

		// Arrows are shown on the selected row only, the left one when a lower value exists and
		// the right one when a higher value exists.
		if (selected) 
		{
			if (settingValue > 0) 
			{
				GameCommon.drawGlyph(8,
				        y + SETTING_VALUE_Y, 51, 0);
			}
			if (settingValue < settingTables[index * SETTING_ROW_SIZE
			        + 2] - 1) 
			{
				GameCommon.drawGlyph(GameCanvas.width
				        - 17, y + SETTING_VALUE_Y, 68,
				        0);
			}
		}
	}

	/**
	 * Clamps the new value of the selected row into 0 to count - 1, stores it in settingTables and
	 * applies it at once. Example: value 0 with delta -1 becomes -1 and is clamped back to 0.
	 */
	private void changeSetting(int delta) 
	{
		// only the first three rows hold values
		if (selectedIndex > SETTING_THEME_ROW) 
		{
			return;
		}
		int offset = selectedIndex * SETTING_ROW_SIZE;
		int settingValue = settingTables[offset + 1];
		int maxLength = settingTables[offset + 2];
		settingValue += delta;
		if (settingValue < 0) 
		{
			settingValue = 0;
		}
		if (settingValue > maxLength - 1) 
		{
			settingValue = maxLength - 1;
		}

		if (settingValue < 0 || settingValue >= maxLength) 
		{
			return;
		}

		settingTables[offset + 1] = (byte) settingValue;
		switch (selectedIndex) 
		{
		case SETTING_MUSIC_ROW:
			// Value 0 means music on, stored as setting 0, and music then switches to track 5.
			int newState = settingValue == MUSIC_SETTING_ON ? 0 : 1;
			GameCommon.setSetting(2, newState);

			MusicPlayer.setEnabled(settingValue == MUSIC_SETTING_ON);

			if (settingValue == MUSIC_SETTING_ON) 
			{
				GameCanvas.music.switchTo(5);
			}
			break;
		case SETTING_LANGUAGE_ROW:
			GameCommon.setLanguage(settingValue);
			break;
		case SETTING_THEME_ROW:
			GameCommon.setTheme(settingValue);
			// The cached header image is cleared and reloaded so it follows the new theme.
			images[0] = null;
			loadBackground();
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// scroll list
	// ///////////////////////////////////////////////////////////////////////////
	private static void enterScrollList() 
	{
		// uiThemeImage holds four equal frames side by side: frame 0 is drawn at the left, 1 at
		// the right, 2 above and 3 below the panel.
		uiThemeImage = GameCommon.getThemeImage(UI_THEME_IMAGE);

		frameWidth = Draw.getImageWidth(uiThemeImage) / 4;
		tabImageHeight = Draw.getImageHeight(uiThemeImage);

		scrollIndex = 0;
		scrollPos = 0;
		scrollMax = 0;
	}

	/**
	 * scrollMax is recomputed by paintScrollList, so before the first paint it is 0 and downward
	 * scrolling does nothing.
	 */
	private static void updateScrollList() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (scrollPos > 0) 
			{
				scrollPos -= SCROLL_ROW_HEIGHT;
			}
			if (scrollPos < 0) 
			{
				scrollPos = 0;
			}
			break;
		case 5:
		case 15:
			// Left and right switch between six tabs, one per set position, and restart at the
			// top.
			if (scrollIndex > 0) 
			{
				scrollIndex--;
				scrollPos = 0;
			}
			break;
		case 7:
		case 16:
			if (scrollIndex < SCROLL_LAST_TAB) 
			{
				scrollIndex++;
				scrollPos = 0;
			}
			break;
		case 9:
		case 14:
			if (scrollPos < scrollMax) 
			{
				scrollPos += SCROLL_ROW_HEIGHT;
			}
			if (scrollPos >= scrollMax) 
			{
				scrollPos = scrollMax;
			}
			break;
		case 22:
			// Back frees the arrow image and returns to the main menu.
			uiThemeImage = null;
			ScreenManager.switchTo(5);
			break;
		default:
			break;
		}
	}

	private static void paintScrollList() 
	{
		int clipX = originX;
		int clipY = originY + 16;
		Draw.saveClip();

		GameCommon.drawBackground();

		// title info
		tabHighlightFrame = 38;
		// Picks the tab title text by position; positions outside 0 to 5 keep the default 38.
		switch (scrollIndex) 
		{
		case 0:
			tabHighlightFrame = 38;
			break;
		case 1:
			tabHighlightFrame = 43;
			break;
		case 2:
			tabHighlightFrame = 40;
			break;
		case 3:
			tabHighlightFrame = 41;
			break;
		case 4:
			tabHighlightFrame = 39;
			break;
		case 5:
			tabHighlightFrame = 42;
			break;
		}

		// Panel height from the fixed 204 less three quarters of the arrow image and 35 pixels;
		// with a 16-pixel image this is 204 - 12 - 35 = 157.
		int displayHeight = SCROLL_PANEL_HEIGHT
		        - tabImageHeight * 3 / 4
		        - 11
		        - 24;

		// frame
		GameCommon.drawFrame(clipX + 10, clipY + 7, 156, displayHeight + 8);

		int contentOriginX = SCROLL_CONTENT_X + clipX;
		int contentOriginY = SCROLL_CONTENT_Y + clipY;

		// paint arrow
		int arrowExData = frameWidth / 3;
		switch (scrollIndex) 
		{
		case 0:
			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        + 148 - arrowExData, contentOriginY
			        + 7, frameWidth * 1, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			Draw.drawImageRegion(uiThemeImage, contentOriginX - frameWidth
			        + arrowExData, contentOriginY
			        + 7, frameWidth * 0, 0, frameWidth,
			        tabImageHeight, 0);

			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        + 148 - arrowExData, contentOriginY
			        + 7, frameWidth * 1, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		case SCROLL_LAST_TAB:
			Draw.drawImageRegion(uiThemeImage, contentOriginX - frameWidth
			        + arrowExData, contentOriginY
			        + 7, frameWidth * 0, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		}

		GameCommon.drawWrappedText(contentOriginX, contentOriginY, 130,
		        displayHeight, tabHighlightFrame,
		        1, 1);

		// The score rows start 56 pixels below the title and are clipped to the rest of the panel,
		// so scrolled rows are cut off at its edges.
		contentOriginY += 56;
		displayHeight -= 56;
		Draw.setClipRect(contentOriginX, contentOriginY,
		        148, displayHeight);

		int startY = contentOriginY;
		int rowY = 0;
		int nameWidth = GameCommon.getTextWidth(84);
		// Each row is nameWidth + 81 pixels wide and is centred in the 148-pixel content width.
		int startX = (148 - (nameWidth + 81)) >> 1;
		for (int i = 0; i < SCROLL_PAGE_SIZE; i++) 
		{
			GameCommon.drawText(contentOriginX + startX, startY - scrollPos,
			        84, 0);

			GameCommon.drawNumberPadded(contentOriginX + startX + nameWidth
			        + 9, startY - scrollPos, i + 1, 0, true);

			GameCommon.drawGlyph(contentOriginX + startX + nameWidth + 27,
			        startY - scrollPos, 43, 0);
			// Scores are indexed by set number times 15 plus the row; zero or less shows four
			// glyph 40 placeholders instead of digits.
			int score = GameCommon.getScore(levelOrder[scrollIndex] * SCROLL_PAGE_SIZE + i);
			if (score > 0) 
			{
				GameCommon.drawNumberDigits(contentOriginX + startX + nameWidth
				        + 45, startY - scrollPos, score, 4);
			}
			else 
			{
				GameCommon.drawGlyph(contentOriginX + startX + nameWidth
				        + 45, startY - scrollPos, 40,
				        0);
				GameCommon.drawGlyph(contentOriginX + startX + nameWidth
				        + 54, startY - scrollPos, 40,
				        0);
				GameCommon.drawGlyph(contentOriginX + startX + nameWidth
				        + 63, startY - scrollPos, 40,
				        0);
				GameCommon.drawGlyph(contentOriginX + startX + nameWidth
				        + 72, startY - scrollPos, 40,
				        0);
			}

			startY += SCROLL_ROW_HEIGHT;
			rowY += SCROLL_ROW_HEIGHT;
		}
		Draw.restoreClip();

		// Content is always 15 rows of 14 pixels (210). Example: with a clip height of 157 - 56 =
		// 101, scrollMax = 109, and up and down arrows appear only when rows are hidden on that
		// side.
		scrollMax = 0;
		if (rowY > displayHeight) 
		{
			scrollMax = rowY - displayHeight;
			if (scrollPos > 0) 
			{
				Draw.drawImageRegion(
				        uiThemeImage,
				        clipX
				                + ((SCREEN_WIDTH - frameWidth) >> 1),
				        clipY - 5,
				        frameWidth * 2,
				        0,
				        frameWidth,
				        tabImageHeight, 0);
			}
			if (scrollPos < scrollMax) 
			{
				Draw.drawImageRegion(
				        uiThemeImage,
				        clipX
				                + ((SCREEN_WIDTH - frameWidth) >> 1),
				        clipY + (SCROLL_PANEL_HEIGHT
				                - tabImageHeight)
				                - 23, frameWidth
				                * 3, 0, frameWidth, tabImageHeight, 0);
			}
		}
		GameCommon.drawArrows(2);
	}

	// //////////////////////////////////////////////////////////////////////////
	// link
	// //////////////////////////////////////////////////////////////////////////
	private void enterLinkScreen() 
	{
		// A missing property is treated as an empty string; only the exact value "NO" selects the
		// alternate image and linkMode 1.
		String link = getWapLinkText();
		if (link == null) 
		{
			link = "";
		}

		String name;
		if (link.equals("NO")) 
		{
			linkMode = 1;
			name = "NoWapLink1.png";
		}
		else 
		{
			linkMode = 0;
			name = "WapLink1.png";
		}

		images[1] = ResourceLoader.loadImage(name);
	}

	private void updateLinkScreen() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		// In mode 0 key 23 opens the link; in mode 1 it returns to the main menu.
		case 23:
			if (linkMode == 0) 
			{
				openWapUrl();
			}
			else 
			{
				ScreenManager.switchTo(5);
			}
			break;
		}

		// Back (key 22) is honoured only in mode 0.
		if ((linkMode == 0) && (KeyEvents.getActiveKey() == 22)) 
		{
			ScreenManager.switchTo(5);
		}
	}

	private void paintLinkScreen() 
	{
		Draw.fillRectColored(0, 0, GameCanvas.width, GameCanvas.height,
		        -16777216);
		// The image may fail to load, so it is drawn centred only when present.
		if (images[1] != null) 
		{
			int w = Draw.getImageWidth(images[1]);
			int h = Draw.getImageHeight(images[1]);
			int x = (GameCanvas.width - w) >> 1;
			int y = (GameCanvas.height - h) >> 1;
			Draw.drawImageAt(images[1], x, y);
		}

		if (linkMode == 0) 
		{
			GameCommon.drawArrows(3);
		}
		else 
		{
			GameCommon.drawArrows(1);
		}
	}

	// wap link
	private static String getWapLinkText() 
	{
		// Reads the MIDlet application property "WAP-LINK"; null when it is not set.
		return GameCanvas.getAppProperty("WAP-LINK");
	}

	private void openWapUrl() 
	{
		String url = "http://" + getWapLinkText();
		switch (GameCanvas.openUrl(url)) 
		{
		case 0:
			ScreenManager.switchTo(128);
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// help
	// //////////////////////////////////////////////////////////////////////////

	public static void initHelpScreen() 
	{
		// Text and panel width are the icon sheet width plus 4, and rowStartY is the height of one
		// of the six bands.
		iconSheetImage = ResourceLoader.getImage(ICON_SHEET_IMAGE);
		rowTextSpacing = Draw.getImageWidth(iconSheetImage) + DEFAULT_ICON_SHEET_SPACING;
		rowStartY = Draw.getImageHeight(iconSheetImage)
		        / HELP_ICON_SHEET_ROW_COUNT;

		scrollIndex = 0;
		scrollPos = 0;

		uiThemeImage = GameCommon.getThemeImage(UI_THEME_IMAGE);

		frameWidth = Draw.getImageWidth(uiThemeImage) / 4;
		tabImageHeight = Draw.getImageHeight(uiThemeImage);
	}

	/**
	 * Same keys as the score list; scrollMax comes from the last paintHelp.
	 */
	private static void updateHelp() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (scrollPos > 0) 
			{
				scrollPos -= SCROLL_ROW_HEIGHT;
			}
			if (scrollPos < 0) 
			{
				scrollPos = 0;
			}
			break;
		case 5:
		case 15:
			if (scrollIndex > 0) 
			{
				scrollIndex--;
				scrollPos = 0;
			}
			break;
		case 7:
		case 16:
			if (scrollIndex < HELP_LAST_TAB) 
			{
				scrollIndex++;
				scrollPos = 0;
			}
			break;
		case 9:
		case 14:
			if (scrollPos < scrollMax) 
			{
				scrollPos += SCROLL_ROW_HEIGHT;
			}
			if (scrollPos >= scrollMax) 
			{
				scrollPos = scrollMax;
			}
			break;
		case 22:
			iconSheetImage = null;
			uiThemeImage = null;
			ScreenManager.switchTo(5);
			break;
		}
	}

	/**
	 * Handles the same keys as updateHelp, but back only clears NonogramScreen.helpOpen and drops
	 * the help images without switching states.
	 */
	public static void updateHelpKeys() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (scrollPos > 0) 
			{
				scrollPos -= SCROLL_ROW_HEIGHT;
			}
			if (scrollPos < 0) 
			{
				scrollPos = 0;
			}
			break;
		case 5:
		case 15:
			if (scrollIndex > 0) 
			{
				scrollIndex--;
				scrollPos = 0;
			}
			break;
		case 7:
		case 16:
			if (scrollIndex < HELP_LAST_TAB) 
			{
				scrollIndex++;
				scrollPos = 0;
			}
			break;
		case 9:
		case 14:
			if (scrollPos < scrollMax) 
			{
				scrollPos += SCROLL_ROW_HEIGHT;
			}
			if (scrollPos >= scrollMax) 
			{
				scrollPos = scrollMax;
			}
			break;
		case 22:
			NonogramScreen.helpOpen = false;
			iconSheetImage = null;
			uiThemeImage = null;
			break;
		}
	}

	/**
	 * Each tab sets a title and up to four text blocks, and some blocks are followed by an icon
	 * band from the sheet. Blocks are stacked by a running y (i) that grows by GameCommon.advance,
	 * read after each drawWrappedText as the height just drawn, plus 14 between blocks and the
	 * band height when a band is shown. The total height then gives scrollMax for the next
	 * updateHelp.
	 */
	public static void paintHelp() 
	{
		int clipX = originX;
		int clipY = originY + HELP_SCROLL_Y_OFFSET;
		Draw.saveClip();

		GameCommon.drawBackground();

		// title info
		bandSelectBase = -1;
		bandSelectExtra = -1;
		bandListBase = -1;
		bandListExtra = -1;
		hasIconBand = false;
		hasFoundBand = false;
		hasSpeechBand = false;
		hasImageBand = false;
		hasAltImageBand = false;
		hasShortIconCluster = false;
		switch (scrollIndex) 
		{
		case 0:
			tabHighlightFrame = 46;
			bandSelectBase = 47;
			break;
		case 1:
			tabHighlightFrame = 48;
			bandSelectBase = 49;
			bandSelectExtra = 50;
			break;
		case 2:
			tabHighlightFrame = 51;
			bandSelectBase = 52;
			bandSelectExtra = 53;
			hasIconBand = true;
			hasFoundBand = true;
			break;
		case 3:
			tabHighlightFrame = 54;
			bandSelectBase = 55;
			bandSelectExtra = 56;
			bandListBase = 57;
			bandListExtra = 58;
			hasSpeechBand = true;
			hasImageBand = true;
			hasAltImageBand = true;
			break;
		case 4:
			tabHighlightFrame = 59;
			bandSelectBase = 60;
			bandSelectExtra = 61;
			hasShortIconCluster = true;
			break;
		case 5:
			tabHighlightFrame = 62;
			bandSelectBase = 63;
			break;
		}

		// Centres the panel, whose width is rowTextSpacing, within the 176-pixel layout, rounding
		// up.
		int panelOffsetX = (1 + (SCREEN_WIDTH - rowTextSpacing)) >> 1;
		int displayHeight = SCROLL_PANEL_HEIGHT
		        - tabImageHeight * 3 / 4
		        - 11
		        - 22;

		// frame
		GameCommon.drawFrame(clipX + (panelOffsetX - 4), clipY
		        + 7, rowTextSpacing
		        + 8, displayHeight + 8);

		int contentOriginX = panelOffsetX + clipX;
		int contentOriginY = SCROLL_CONTENT_Y + clipY;

		// paint arrow
		int arrowExData = frameWidth / 5;
		switch (scrollIndex) 
		{
		case 0:
			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        + rowTextSpacing - arrowExData - 2, contentOriginY
			        + 7, frameWidth * 1, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        - frameWidth + arrowExData + 2, contentOriginY
			        + 7, frameWidth * 0, 0, frameWidth,
			        tabImageHeight, 0);
			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        + rowTextSpacing - arrowExData - 2, contentOriginY
			        + 7, frameWidth * 1, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		case HELP_LAST_TAB:
			Draw.drawImageRegion(uiThemeImage, contentOriginX
			        - frameWidth + arrowExData + 2, contentOriginY
			        + 7, frameWidth * 0, 0, frameWidth,
			        tabImageHeight, 0);
			break;
		}

		// paint message
		Draw.setClipRect(contentOriginX, contentOriginY, rowTextSpacing,
		        displayHeight);

		GameCommon.drawWrappedText(contentOriginX + 5, contentOriginY
		        - scrollPos, rowTextSpacing - 9,
		        displayHeight, tabHighlightFrame,
		        1, 1);

		int advance = GameCommon.advance;
		// Blocks start at least 42 pixels below the title, or lower when the title text ran taller
		// than that.
		int i = contentOriginY + HELP_CONTENT_TOP_EXTRA;
		if (advance >= HELP_CONTENT_TOP_EXTRA) 
		{
			i = contentOriginY + advance + HELP_CONTENT_Y_OFFSET;
		}
		if (bandSelectBase != TAB_NONE) 
		{
			GameCommon.drawWrappedText(contentOriginX + 1, i
			        - scrollPos, rowTextSpacing, displayHeight,
			        bandSelectBase, 1, 0);

			if (hasIconBand) 
			{
				// Band 0 of the icon sheet, 2 pixels under the block text and one band high.
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 0,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				i += GameCommon.advance + rowStartY
				        + HELP_CONTENT_Y_OFFSET;
			}
			else 
			{
				i += GameCommon.advance + HELP_CONTENT_Y_OFFSET;
			}
		}
		if (bandSelectExtra != TAB_NONE) 
		{
			GameCommon.drawWrappedText(contentOriginX + 1, i
			        - scrollPos, rowTextSpacing, displayHeight,
			        bandSelectExtra, 1, 0);

			if (hasFoundBand) 
			{
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 1,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				i += GameCommon.advance + rowStartY
				        + HELP_CONTENT_Y_OFFSET;
			}
			else if (hasSpeechBand) 
			{
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 2,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				i += GameCommon.advance + rowStartY
				        + HELP_CONTENT_Y_OFFSET;
			}
			else if (hasShortIconCluster) 
			{
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 5,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				i += GameCommon.advance + rowStartY
				        + HELP_CONTENT_Y_OFFSET;
			}
			else 
			{
				i += GameCommon.advance + HELP_CONTENT_Y_OFFSET;
			}
		}
		if (bandListBase != TAB_NONE) 
		{
			GameCommon.drawWrappedText(contentOriginX + 1, i
			        - scrollPos, rowTextSpacing, displayHeight,
			        bandListBase, 1, 0);

			if (hasImageBand) 
			{
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 3,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				i += GameCommon.advance + rowStartY
				        + HELP_CONTENT_Y_OFFSET;
			}
			else 
			{
				i += GameCommon.advance + HELP_CONTENT_Y_OFFSET;
			}
		}
		if (bandListExtra != TAB_NONE) 
		{
			GameCommon.drawWrappedText(contentOriginX + 1, i
			        - scrollPos, rowTextSpacing, displayHeight,
			        bandListExtra, 1, 0);

			if (hasAltImageBand) 
			{
				Draw.drawImageRegion(
				        iconSheetImage,
				        contentOriginX,
				        i
				                - scrollPos
				                + GameCommon.advance
				                + 2,
				        0,
				        rowStartY * 4,
				        rowTextSpacing - DEFAULT_ICON_SHEET_SPACING,
				        rowStartY, 0);
				// The last block adds no 14-pixel gap after it.
				i += GameCommon.advance + rowStartY;
			}
			else 
			{
				i += GameCommon.advance;
			}
		}
		// Measured from the panel top, so it includes the title height and everything scrolled out
		// of view.
		int contentHeight = i - clipY;

		Draw.restoreClip();

		scrollMax = 0;
		if (contentHeight > displayHeight) 
		{
			scrollMax = contentHeight - displayHeight;
			if (scrollPos > 0) 
			{
				Draw.drawImageRegion(
				        uiThemeImage,
				        clipX
				                + ((SCREEN_WIDTH - frameWidth) >> 1),
				        clipY - 5,
				        frameWidth * 2,
				        0,
				        frameWidth,
				        tabImageHeight, 0);
			}
			if (scrollPos < scrollMax) 
			{
				Draw.drawImageRegion(
				        uiThemeImage,
				        clipX
				                + ((SCREEN_WIDTH - frameWidth) >> 1),
				        clipY + (SCROLL_PANEL_HEIGHT
				                - tabImageHeight)
				                - 21, frameWidth
				                * 3, 0, frameWidth, tabImageHeight, 0);
			}
		}
		GameCommon.drawArrows(2);
	}

	// //////////////////////////////////////////////////////////////////////////
	// about
	// //////////////////////////////////////////////////////////////////////////
	private static void enterAbout() 
	{
		NonogramScreen.originX = (GameCanvas.width - SCREEN_WIDTH) >> 1;
		NonogramScreen.originY = (GameCanvas.height - SCREEN_HEIGHT) >> 1;
		NonogramScreen.scrollPos = 0;
		NonogramScreen.scrollMax = 0;

		NonogramScreen.overlayImage = GameCommon.getThemeImage(UI_THEME_IMAGE);

		NonogramScreen.frameWidth = Draw.getImageWidth(NonogramScreen.overlayImage) / 4;
		NonogramScreen.frameHeight = Draw.getImageHeight(NonogramScreen.overlayImage);
		KeyEvents.completeEvents();
	}

	private static void updateAbout() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (NonogramScreen.scrollPos > 0) 
			{
				NonogramScreen.scrollPos -= SCROLL_ROW_HEIGHT;
			}
			if (NonogramScreen.scrollPos < 0) 
			{
				NonogramScreen.scrollPos = 0;
			}
			break;
		case 9:
		case 14:
			if (NonogramScreen.scrollPos < NonogramScreen.scrollMax) 
			{
				NonogramScreen.scrollPos += SCROLL_ROW_HEIGHT;
			}
			if (NonogramScreen.scrollPos >= NonogramScreen.scrollMax) 
			{
				NonogramScreen.scrollPos = NonogramScreen.scrollMax;
			}
			break;
		// Back frees the overlay image and returns to state 9, the settings screen.
		case 22:
			KeyEvents.completeEvents();
			NonogramScreen.overlayImage = null;
			ScreenManager.switchTo(9);
			break;
		default:
			break;
		}
	}

	private static void paintAbout() 
	{
		// Text 88 is drawn and scrolled by NonogramScreen using the fields set in enterAbout.
		NonogramScreen.showMessage(ABOUT_TEXT);
		GameCommon.drawArrows(2);
	}

	// //////////////////////////////////////////////////////////////////////////
	// credits
	// //////////////////////////////////////////////////////////////////////////
	private static void enterCredits() 
	{
		NonogramScreen.originX = (GameCanvas.width - SCREEN_WIDTH) >> 1;
		NonogramScreen.originY = (GameCanvas.height - SCREEN_HEIGHT) >> 1;
		NonogramScreen.scrollPos = 0;
		NonogramScreen.scrollMax = 0;

		NonogramScreen.overlayImage = GameCommon.getThemeImage(UI_THEME_IMAGE);

		NonogramScreen.frameWidth = Draw.getImageWidth(NonogramScreen.overlayImage) / 4;
		NonogramScreen.frameHeight = Draw.getImageHeight(NonogramScreen.overlayImage);
		KeyEvents.completeEvents();
	}

	private static void updateCredits() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			if (NonogramScreen.scrollPos > 0) 
			{
				NonogramScreen.scrollPos -= SCROLL_ROW_HEIGHT;
			}
			if (NonogramScreen.scrollPos < 0) 
			{
				NonogramScreen.scrollPos = 0;
			}
			break;
		case 9:
		case 14:
			if (NonogramScreen.scrollPos < NonogramScreen.scrollMax) 
			{
				NonogramScreen.scrollPos += SCROLL_ROW_HEIGHT;
			}
			if (NonogramScreen.scrollPos >= NonogramScreen.scrollMax) 
			{
				NonogramScreen.scrollPos = NonogramScreen.scrollMax;
			}
			break;
		case 22:
			KeyEvents.completeEvents();
			NonogramScreen.overlayImage = null;
			ScreenManager.switchTo(9);
			break;
		default:
			break;
		}
	}

	private static void paintCredits() 
	{
		NonogramScreen.showMessage(CREDITS_TEXT);
		GameCommon.drawArrows(2);
	}

	// //////////////////////////////////////////////////////////////////////////
	// quit
	// //////////////////////////////////////////////////////////////////////////

	private void enterQuit() 
	{
		// Starts on the second option, which returns to the main menu.
		selectedIndex = 1;
	}

	private void updateQuit() 
	{
		switch (KeyEvents.getActiveKey()) 
		{
		case 3:
		case 13:
			selectedIndex = 0;
			break;
		case 9:
		case 14:
			selectedIndex = 1;
			break;
		case 6:
		case 17:
		case 23:
			// Option 0 switches to state 128, the same state a successful link opening uses;
			// option 1 returns to the main menu.
			if (selectedIndex == 0) 
			{
				ScreenManager.switchTo(128);
			}
			else 
			{
				ScreenManager.switchTo(5);
			}
			break;
		}
	}

	private void paintQuit() 
	{
		GameCommon.drawBackground();
		GameCommon.drawFrame(originX + 9, originY + 45,
		        158, 130);
		GameCommon.drawWrappedText(originX + 14, originY + 50,
		        148, 45,
		        17, 1,
		        0);
		// Reuses the MUSIC_ON_LABEL_Y and MUSIC_OFF_LABEL_Y positions and texts 8 and 9 for the
		// two quit options.
		GameCommon.drawText(originX + 69, originY + MUSIC_ON_LABEL_Y,
		        8, 0);
		GameCommon.drawText(originX + 69, originY + MUSIC_OFF_LABEL_Y,
		        9, 0);
		int cursorY = selectedIndex == 0 ? MUSIC_ON_LABEL_Y : MUSIC_OFF_LABEL_Y;
		GameCommon.drawGlyph(originX + 49, originY + cursorY, 68,
		        0);
		GameCommon.drawArrows(1);
	}

	// draws the image stretched to the preferred width by repeating its middle quarter
	public static void drawCenteredImage(Image image, int centerX, int y,
	        int preferredWidth) 
	{
		// A null image draws nothing, and an image already at least the preferred width is drawn
		// once, centred.
		if (image == null) 
		{
			return;
		}

		int w = Draw.getImageWidth(image);
		int h = Draw.getImageHeight(image);
		if (w >= preferredWidth) 
		{
			Draw.drawImageAt(image, centerX - w / 2, y);
			return;
		}

		// Example: w = 40 gives pieces of 10; with preferredWidth 66, fillCount = (66-30)/10 = 3.
		// The first 20 pixels are drawn, then 3 copies of the source strip at x = 20, then the
		// last 10, for 60 pixels starting at centerX - 30. Integer division can leave the result
		// narrower than preferred.
		int pieceWidth = w >> 2;
		int fillCount = ((preferredWidth - (pieceWidth * 3)) / pieceWidth);
		int startX = centerX - (pieceWidth * 3 + fillCount * pieceWidth) / 2;
		Draw.drawImageRegion(image, startX, y, 0, 0, pieceWidth * 2, h, 0);

		int drawX = startX + pieceWidth * 2;
		for (int i = 0; i < fillCount; i++) 
		{
			Draw.drawImageRegion(image, drawX, y, pieceWidth * 2, 0,
			        pieceWidth, h, 0);
			drawX += pieceWidth;
		}
		Draw.drawImageRegion(image, drawX, y, w - pieceWidth, 0, pieceWidth, h,
		        0);
	}
}
