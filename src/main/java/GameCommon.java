/*
 * Keeps the game's saved data, texts, theme images and common drawing routines as static state, so
 * init must run before any other call: it opens the save store, loads it or writes defaults, then
 * loads the fixed images, the theme images and the text table for the stored language. Settings,
 * best times and scores all live at fixed byte offsets in one store buffer, and stop writes that
 * buffer back. Changing setting 3 (theme) or setting 1 (language) drops and reloads the images or
 * texts built from it. Text and numbers are drawn as 9x14 glyph cells cut from a font image, and
 * animated tiles share one cached scaled frame between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared by the screens: the saved settings and records, the texts and their font, the theme images and the drawing they have in common
public final class GameCommon {
  private static SaveStore recordStore;
  private static int[] choices;
  private static Image[] images;
  private static int[] glyphOffsets;
  private static byte[] glyphData;
  public static int advance;
  /**
   * Each row gives the column count of a sprite sheet, then the 1-based column shown on each
   * successive frame, so a row has length minus one frames; {4, 1, 2, 3, 4, 3, 2} runs six frames
   * over a four-column sheet.
   */
  private static int[][] patterns = {
    { 4, 1, 2, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 },
    { 5, 1, 2, 3, 4, 5 }, { 2, 1, 2 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4 },
    { 5, 1, 2, 3, 4, 5, 4, 3, 2 }, { 3, 1, 2, 3 }, { 4, 1, 2, 3, 4, 2 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 },
    { 4, 1, 2, 3, 4 }, { 8, 1, 2, 3, 4, 5, 6, 7, 8 }, { 6, 1, 2, 3, 4, 5, 6, 5, 6, 5 },
    { 4, 1, 2, 3, 4 }, { 2, 1, 2 }, { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
    { 7, 1, 2, 3, 4, 5, 6, 7 }, { 6, 1, 2, 3, 4, 5, 6 }, { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
    { 4, 1, 2, 3, 4 }, { 7, 1, 2, 3, 4, 5, 6, 7 }, { 7, 1, 2, 3, 4, 5, 6, 7 },
    { 3, 1, 2, 3, 2 }, { 3, 1, 2, 3, 2 }, { 5, 1, 2, 3, 4, 5 },
    { 2, 1, 2 }, { 3, 1, 2, 3, 2 }, { 4, 1, 2, 3, 4 },
    { 2, 1, 2 }, { 3, 1, 2, 3 }, { 8, 1, 2, 3, 4, 5, 6, 7, 8 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 },
    { 6, 1, 2, 3, 4, 5, 6 }, { 2, 1, 2 }, { 5, 1, 2, 3, 4, 5 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4, 3, 2 },
    { 4, 1, 2, 3, 4 }, { 5, 1, 2, 3, 4, 5 }, { 3, 1, 2, 3, 2 },
    { 5, 1, 2, 3, 4, 5, 4, 3, 2 }, { 4, 1, 2, 3, 4, 3, 2 }, { 6, 1, 2, 3, 4, 5, 6 },
    { 5, 1, 2, 3, 4, 5 }, { 8, 1, 2, 3, 4, 5, 6, 7, 8 },
    { 6, 1, 2, 3, 4, 5, 6 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 },
    { 2, 1, 2 }, { 5, 1, 2, 3, 4, 5 }, { 5, 1, 2, 3, 2, 4, 5 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 }, { 4, 2, 3, 4 },
    { 6, 1, 2, 3, 4, 3, 5, 6, 5, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4 },
    { 4, 1, 2, 1, 3, 4, 3 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 },
    { 2, 1, 2 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 1, 2, 3, 4, 3 },
    { 6, 1, 2, 3, 4, 5, 6 }, { 4, 1, 2, 3, 4 }, { 6, 1, 2, 3, 4, 5, 6 },
    { 5, 1, 2, 3, 4, 5 }, { 4, 1, 2, 3, 4 }, { 2, 1, 2 },
    { 3, 1, 2, 3 }, { 4, 1, 2, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4, 3, 2 },
    { 4, 1, 2, 3, 4 }, { 5, 1, 2, 3, 4, 5, 4, 3 }, { 5, 1, 2, 3, 2, 1, 4, 5, 4 },
    { 6, 1, 2, 3, 4, 5, 6 }, { 7, 1, 2, 3, 4, 5, 6, 3, 7 }, { 6, 1, 2, 3, 4, 5, 6 },
    { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
    { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4 }, { 4, 1, 2, 3, 4, 3, 2 }, { 4, 1, 2, 3, 4 },
    { 6, 1, 2, 3, 4, 5, 6 }
  };
  /**
   * Indexed by offset % 7 and scaled by 10 to give the vertical bob of the banner for themes 1, 3
   * and 5; wobbleY does the same with offset % 20 for theme 4.
   */
  private static int[] wobbleX = { 0, -3, -5, -6, -5, -3, 0 };
  private static int[] wobbleY = {
    14, 10, 5, 3, 2, 0, -1, -1, -1, -1,
    -1, -1, -1, -1, 0, 2, 3, 5, 10, 14
  };
  private static Image scaledFrame = null;
  /**
   * Frame index that scaledFrame was built for; it is compared only by index, so setting it to -1
   * forces the next drawPatternTile call to rebuild.
   */
  public static int lastFrame = -1;
  public static int scrollOffset;

  public static void init() {
    recordStore = new SaveStore(600, "Picross", "Rms");
    // Existing data marks the tutorial as seen; on a first run theme 0 is set and saved at once,
    // so the next launch finds data.
    if (recordStore.hasSavedData()) {
      GameScreen.tutorialShown = true;
      recordStore.loadData();
    } else {
      GameScreen.tutorialShown = false;
      setSetting(3, 0);
      recordStore.saveData();
    }
    // Choices are held only in memory and are never written to the store.
    choices = new int[16];
    images = new Image[8];
    loadImages();
    loadTexts();
  }

  public static void stop() {
    recordStore.saveData();
  }

  /**
   * Settings are single bytes at their own index; index 1 holds the language and index 3 the
   * theme.
   */
  public static byte getSetting(int index) {
    return recordStore.stream.readByteAt(index);
  }

  public static void setSetting(int index, int value) {
    recordStore.stream.writeByteAt((byte) value, index);
  }

  private static short readShort(int index) {
    return recordStore.stream.readShortAt(index);
  }

  private static void writeShort(int index, int value) {
    recordStore.stream.writeShortAt((short) value, index);
  }

  private static int readInt(int index) {
    return recordStore.stream.readIntAt(index);
  }

  private static void writeInt(int index, int value) {
    recordStore.stream.writeIntAt(value, index);
  }

  public static int getChoice(int index) {
    return choices[index];
  }

  public static void setChoice(int index, int value) {
    choices[index] = value;
  }

  public static boolean isBetterTime(int index, int time) {
    short best;
    // Best times are shorts at 20 + 2 * index, so index 3 uses bytes 26 and 27; a stored zero
    // means no time yet, and any time beats it.
    if ((best = readShort(20 + index * 2)) == 0) {
      return true;
    }
    if (time < best) {
      return true;
    }
    return false;
  }

  public static void setBestTime(int index, int value) {
    writeShort(20 + index * 2, value);
  }

  public static int getBestTime(int index) {
    return readShort(20 + index * 2);
  }

  public static void setScore(int index, int value) {
    // Scores are ints at 200 + 4 * index, so index 2 uses bytes 208 to 211.
    writeInt(200 + index * 4, value);
  }

  public static int getScore(int index) {
    return readInt(200 + index * 4);
  }

  public static int countCompleted(int index) {
    int count = 0;
    // Group index covers best-time slots index * 15 to index * 15 + 14, so group 1 checks slots 15
    // to 29.
    int cell = index * 15;
    for (int k = 0; k < 15; k++) {
      if (getBestTime(cell) != 0) {
        count++;
      }
      cell++;
    }
    return count;
  }

  public static void setTheme(int theme) {
    // The setting must be written before loadBackgrounds, because getThemeImage reads it to choose
    // the palette.
    if (getSetting(3) != theme) {
      releaseBackground();
      setSetting(3, theme);
      loadBackgrounds();
    }
  }

  public static int getThemeCount() {
    return 6;
  }

  public static Image getThemeImage(int id) {
    return loadThemedImage(id, 1, 0);
  }

  public static Image loadThemedImage(int id, int mult, int add) {
    // The palette name is "P" followed by theme * mult + add; theme 2 with mult 1 and add 0 gives
    // "P2".
    int index = getSetting(3) * mult + add;
    return ResourceLoader.getPaletteImage(id, new StringBuffer().append("P").append(index).toString());
  }

  private static void loadImages() {
    // Slots 0 and 1 are chosen by the font argument of drawGlyph, 3 holds the arrow strip and 4
    // the image behind the timer digits; loadBackgrounds fills 2, 5 and 6.
    images[0] = ResourceLoader.getPaletteImage(2, "P6");
    images[1] = ResourceLoader.getPaletteImage(2, "P7");
    images[3] = ResourceLoader.getImage(3);
    images[4] = ResourceLoader.getImage(4);
    loadBackgrounds();
  }

  private static void releaseBackground() {
    images[6] = null;
  }

  private static void loadBackgrounds() {
    images[6] = getThemeImage(6);
    images[5] = getThemeImage(5);
    images[2] = getThemeImage(2);
  }

  public static void drawPatternTile(int x, int y, Image sheet, int size, int tick, int period, int pattern, boolean centered) {
    // Example: tick 25, period 5 and row {4, 1, 2, 3, 4, 3, 2} give frameCount 6 and frame 5,
    // whose entry 2 sets srcX to one cell width.
    int cols = patterns[pattern][0];
    int frameCount = patterns[pattern].length - 1;
    int frame = tick / period % frameCount;
    int cellW = sheet.getWidth() / cols;
    int height = sheet.getHeight();
    int srcX = (patterns[pattern][frame + 1] - 1) * cellW;
    Draw.saveClip();
    int drawW = 62;
    int drawH = 62;
    // Size 10 draws 45 pixels and size 5 draws 29; size 15 and any other size keep 62.
    if (size == 10) {
      drawW = 45;
      drawH = 45;
    } else if (size == 5) {
      drawW = 29;
      drawH = 29;
    }
    // The scaled image is rebuilt only when the frame index changes.
    if (lastFrame != frame) {
      buildScaledFrame(sheet, drawW, drawH, srcX, cellW, height);
    }
    Draw.restoreClip();
    int dx;
    int dy;
    if (!centered) {
      // Uncentred tiles sit in the middle of a 62-pixel cell; size 10 is shifted by (62 - 45) >> 1
      // = 8.
      dx = x + (62 - drawW >> 1);
      dy = y + (62 - drawH >> 1);
    } else {
      dx = x - (drawW >> 1);
      dy = y - (drawH >> 1);
    }
    if (size != 15) {
      // Tiles smaller than size 15 get a 2-pixel border filled with colour 16777215.
      Draw.fillRectColored(dx - 2, dy - 2, drawW + 4, drawH + 4, 16777215);
    }
    if (scaledFrame != null) {
      Draw.drawImageAt(scaledFrame, dx, dy);
    }
    lastFrame = frame;
  }

  // Scales one frame of the sheet into a new w x h image, pixel by pixel.
  private static void buildScaledFrame(Image image, int w, int h, int offset, int srcW, int srcH) {
    Image frameImage = Image.createImage(w, h);
    Graphics g = frameImage.getGraphics();
    for (int y = 0; y < h; y++) {
      // Nearest-neighbour scaling: each target pixel takes source column x * srcW / w + offset and
      // row y * srcH / h, and the 1x1 clip leaves only that pixel of the shifted sheet.
      int sy = y * srcH / h;
      for (int x = 0; x < w; x++) {
        g.setClip(x, y, 1, 1);
        g.drawImage(image, x - (x * srcW / w + offset), y - sy, Graphics.TOP|Graphics.LEFT);
      }
    }
    // Copying to an immutable image makes the result drawable as a plain image.
    scaledFrame = Image.createImage(frameImage);
  }

  public static void resetScroll() {
    scrollOffset = 0;
  }

  public static void drawArrows(int mask) {
    // Bit 1 draws the strip's right 32x16 cell at bottom left, bit 2 its left cell at bottom
    // right; both move with scrollOffset.
    if ((mask & 1) == 1) {
      Draw.drawImageRegion(images[3], 1, scrollOffset + GameCanvas.height - 16, 32, 0, 32, 16, 0);
    }
    if ((mask & 2) == 2) {
      Draw.drawImageRegion(images[3], GameCanvas.width - 32, scrollOffset + GameCanvas.height - 16, 0, 0, 32, 16, 0);
    }
  }

  public static void drawBackground() {
    int color;
    // Each theme has a fill colour; unknown values use the default.
    switch (getSetting(3)) {
      case 1:
        color = -2446164;
        break;
      case 2:
        color = -5462058;
        break;
      case 3:
        color = -4868683;
        break;
      case 4:
        color = -5844323;
        break;
      case 5:
        color = -5257772;
        break;
      default:
        color = -2964834;
    }
    Draw.fillRectColored(0, 0, GameCanvas.width, GameCanvas.height, color);
    // The themed strip is repeated every 176 pixels across the screen width.
    for (int x = 0; x < GameCanvas.width; x += 176) {
      Draw.drawImageAt(images[6], x, 0);
    }
  }

  public static void drawTimer(int x, int y, int seconds) {
    Draw.drawImageAt(images[5], x + 2, y + 2);
    Draw.drawImageAt(images[4], x, y);
    // For 125 seconds, minutes is 2 and secs 5, drawn as two digits each with glyph 43 between
    // them.
    int minutes = seconds / 60;
    int secs = seconds - minutes * 60;
    drawNumber(x + 4, y + 24, minutes, 0);
    drawGlyph(x + 20, y + 24, 43, 0);
    drawNumber(x + 27, y + 24, secs, 0);
  }

  public static void drawClock(int x, int y, int seconds) {
    Draw.drawImageAt(images[5], x + 2, y + 2);
    Draw.drawImageAt(images[4], x, y);
    int minutes = seconds / 60;
    int secs = seconds - minutes * 60;
    // At zero seconds only glyph 36 is drawn in place of the digits.
    if (seconds != 0) {
      drawNumber(x + 4, y + 24, minutes, 0);
      drawGlyph(x + 20, y + 24, 43, 0);
      drawNumber(x + 27, y + 24, secs, 0);
    } else {
      drawGlyph(x + 20, y + 24, 36, 0);
    }
  }

  public static void drawNumber(int x, int y, int value, int font) {
    // Digit glyphs start at 26; value 7 draws glyphs 26 and 33.
    int tens = value / 10;
    int ones = value - tens * 10;
    drawGlyph(x, y, 26 + tens, font);
    drawGlyph(x + 9, y, 26 + ones, font);
  }

  public static void drawNumberPadded(int x, int y, int value, int font, boolean padded) {
    int tens = value / 10;
    int ones = value - tens * 10;
    // With padded set, a leading zero is skipped, but the ones digit keeps its place 9 pixels to
    // the right.
    if (!padded || tens != 0) {
      drawGlyph(x, y, 26 + tens, font);
    }
    drawGlyph(x + 9, y, 26 + ones, font);
  }

  public static void loadBanner() {
    byte mode = getSetting(3);
    // The banner image id is 137 plus the theme.
    images[7] = ResourceLoader.getImage(137 + mode);
  }

  public static void drawScrollingBanner(int offset) {
    // The base centres a 176x220 layout on the screen.
    int baseX = GameCanvas.width - 176 >> 1;
    int baseY = GameCanvas.height - 220 >> 1;
    int width = images[7].getWidth();
    byte mode = getSetting(3);
    // Positive offsets are folded into 1 to 40; 41 becomes 1 and 40 stays 40.
    while (offset > 40) {
      offset -= 40;
    }
    int dx;
    int dy;
    switch (mode) {
      case 1:
      case 3:
      case 5: {
        // The banner slides right by 10 pixels per step from -201, reaching 199 at offset 40.
        dx = -201 + 10 * offset;
        dy = 80 + wobbleX[offset % 7] * 10;
        break;
      }
      case 2:
        // Theme 2 moves diagonally, up and to the right.
        dx = -50 + 10 * offset;
        dy = 160 - 10 * offset;
        break;
      case 4: {
        // Theme 4 centres the banner horizontally and only bobs vertically.
        dx = 176 - width >> 1;
        dy = 80 + wobbleY[offset % 20] * 10;
        break;
      }
      default:
        dx = -201 + 10 * offset;
        dy = 80;
    }
    Draw.drawImageAt(images[7], baseX + dx, baseY + dy);
  }

  public static void drawFrame(int x, int y, int w, int h) {
    int color;
    switch (getSetting(3)) {
      case 1:
        color = -2446164;
        break;
      case 2:
        color = -5462058;
        break;
      case 3:
        color = -4868683;
        break;
      case 4:
        color = -5844323;
        break;
      case 5:
        color = -5257772;
        break;
      default:
        color = -2964834;
    }
    int x2 = x + 2;
    int y2 = y + 2;
    int w2 = w - 4;
    int h2 = h - 4;
    // Each layer is two overlapping rectangles, which cuts one pixel off every corner; the inner
    // layer, in the theme colour, is inset 2 pixels inside the outer one drawn in colour -1.
    Draw.fillRectColored(x + 1, y, w - 2, h, -1);
    Draw.fillRectColored(x, y + 1, w, h - 2, -1);
    Draw.fillRectColored(x2 + 1, y2, w2 - 2, h2, color);
    Draw.fillRectColored(x2, y2 + 1, w2, h2 - 2, color);
  }

  // Wraps text at 254 markers once a line gets too wide; 255 always starts a new line.
  private static void drawRowText(int baseX, int y, int width, byte[] data, int start, int count, int align, int font) {
    int segStart = start;
    int segLen = 0;
    int pos = start;
    int lineY = y;
    int pending = 0;
    int idx = count;
    while (idx > 0) {
      int value;
      // A break is considered at each 254 or 255 byte and at the last byte.
      if ((value = data[pos] & 0xFF) == 254) {
        pending = 1;
      }
      if (value == 255) {
        pending = 1;
      }
      if (idx == 1) {
        pending = 1;
      }
      if (pending != 0) {
        lineBreak: {
          int len;
          // A 255 always ends the line here. Otherwise, while the text since segStart stays
          // narrower than width, its length is only remembered. Once it is too wide, the line up
          // to the previous marker is drawn and the rest carries on. Example at width 90: a 254
          // after 6 glyphs is kept (54 < 90); at the next 254, 12 glyphs gives 108, so the first 6
          // are drawn and the new line starts after that marker.
          if (value == 255) {
            segLen = len = pos - segStart;
          } else if ((len = pos - segStart) * 9 < width) {
            segLen = len;
            break lineBreak;
          }
          drawGlyphRun(alignX(baseX, width, segLen, align), lineY, data, segStart, segLen, font);
          lineY += 14;
          // Skips the marker byte that ended the drawn line.
          segStart += segLen + 1;
          segLen = pos - segStart;
        }
        pending = 0;
      }
      idx--;
      pos++;
    }
    int lastLen = pos - segStart;
    drawGlyphRun(alignX(baseX, width, lastLen, align), lineY, data, segStart, lastLen, font);
    // advance tells callers how many pixels the wrapped text used, at 14 per line.
    advance = lineY - y + 14;
  }

  private static int alignX(int baseX, int width, int len, int align) {
    int x = baseX;
    // Align 1 centres the text in width, align 2 right-aligns it, and any other value keeps it at
    // baseX.
    int textW = len * 9;
    switch (align) {
      case 1:
        x = baseX + (width - textW >> 1);
        break;
      case 2:
        x = baseX + width - textW;
    }
    return x;
  }

  private static void drawGlyphRun(int x, int y, byte[] data, int start, int count, int font) {
    int cx = x;
    for (int idx = 0; idx < count; idx++) {
      // Glyphs wholly off the left edge are skipped, and drawing stops once past the right edge.
      if (cx + 9 >= 0) {
        drawGlyph(cx, y, data[start + idx] & 0xFF, font);
      }
      if ((cx += 9) >= GameCanvas.width) {
        break;
      }
    }
  }

  public static void drawGlyph(int x, int y, int glyph, int font) {
    // Bytes 254 and 255 are layout markers and are not drawn.
    if (glyph >= 254) {
      return;
    }
    int srcY = 0;
    int srcX = 0;
    // The font sheet holds 26 glyphs per 14-pixel row; glyph 43 lands on row 1, column 17, at srcX
    // 153 and srcY 14.
    while (glyph >= 26) {
      glyph -= 26;
      srcY += 14;
    }
    srcX = glyph * 9;
    Draw.drawImageRegion(images[font], x, y, srcX, srcY, 9, 14, 0);
  }

  public static void setLanguage(int index) {
    if (getSetting(1) != index) {
      clearTexts();
      // The setting is stored before loadTexts, which reads it to pick the resource.
      setSetting(1, index);
      loadTexts();
    }
  }

  private static void clearTexts() {
    glyphOffsets = null;
    glyphData = null;
  }

  // Entry layout: entry count, one length per entry, then the glyph bytes of all entries.
  private static void loadTexts() {
    byte[] data = ResourceLoader.getEntryData(143 + getSetting(1));
    // Counts and lengths are big-endian 16-bit values. glyphOffsets stores start and length pairs,
    // so lengths 3 and 5 give (0, 3) and (3, 5), and 8 glyph bytes are copied from after the
    // length table.
    int count = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
    glyphOffsets = new int[count * 2];
    int total = 0;
    int pos = 2;
    int gi = 0;
    for (int n = 0; n < count; n++) {
      int len = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
      glyphOffsets[gi] = total;
      glyphOffsets[gi + 1] = len;
      total += len;
      pos += 2;
      gi += 2;
    }
    glyphData = new byte[total];
    for (int n = 0; n < total; n++) {
      glyphData[n] = data[pos + n];
    }
  }

  public static void drawText(int x, int y, int index, int font) {
    // Entry index n uses the start and length pair at 2 * n.
    int slot = index << 1;
    int start = glyphOffsets[slot];
    int count = glyphOffsets[slot + 1];
    drawGlyphRun(x, y, glyphData, start, count, font);
  }

  public static void drawWrappedText(int x, int y, int width, int height, int index, int align, int font) {
    int offset = index << 1;
    int start = glyphOffsets[offset];
    int count = glyphOffsets[offset + 1];
    drawRowText(x, y, width, glyphData, start, count, align, font);
  }

  public static int getTextWidth(int index) {
    // Width of the entry as one unwrapped line at 9 pixels per byte.
    return glyphOffsets[(index << 1) + 1] * 9;
  }

  public static void drawNumberDigits(int x, int y, int value, int digitCount) {
    int[] digits = new int[digitCount];
    int divisor = 1;
    // The value is zero-padded to digitCount; 42 with 4 digits starts at divisor 1000 and draws 0,
    // 0, 4, 2.
    for (int p = 0; p < digitCount - 1; p++) {
      divisor *= 10;
    }
    int idx = 0;
    while (divisor > 0) {
      digits[idx++] = value / divisor;
      value %= divisor;
      divisor /= 10;
    }
    for (int k = 0; k < digitCount; k++) {
      drawGlyph(x, y, 26 + digits[k], 0);
      x += 9;
    }
  }
}
