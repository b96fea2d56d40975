/*
 * Static drawing facade that forwards each call to one Graphics object kept in a static field;
 * setGraphics must run before any other method here. ScreenManager passes in the canvas Graphics
 * on the first paint after a screen loads. The colored variants set the color and then draw, so
 * that color stays set for later calls. One saved clip rectangle is kept in public fields for
 * saveClip and restoreClip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw
{
    /**
     * Only one clip is stored; a second saveClip overwrites the first, so saves do not nest.
     */
    public static int clipX,
                      clipY,
                      clipWidth,
                      clipHeight;

    private static Graphics graphics;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Narrows the current clip to its intersection with the given rectangle, whereas setClipRect
     * replaces it outright.
     */
    public static void intersectClip(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void saveClip() {
        clipX = getClipX();
        clipY = getClipY();

        clipWidth = getClipWidth();
        clipHeight = getClipHeight();
    }

    public static void restoreClip() {
        setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    private static int getClipX() {
        return graphics.getClipX();
    }

    private static int getClipY() {
        return graphics.getClipY();
    }

    private static int getClipWidth() {
        return graphics.getClipWidth();
    }

    private static int getClipHeight() {
        return graphics.getClipHeight();
    }

    private static void setColor(int c) {
        graphics.setColor(c);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawLineColored(int x1, int y1, int x2, int y2, int c) {
        setColor(c);
        drawLine(x1, y1, x2, y2);
    }

    private static void drawRect(int x, int y, int w, int h) {
        // MIDP outlines cover width+1 by height+1 pixels, so one is taken off to make the outline
        // exactly w by h.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawRectColored(int x, int y, int w, int h, int c) {
        setColor(c);
        drawRect(x, y, w, h);
    }

    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void fillRectColored(int x, int y, int w, int h, int c) {
        setColor(c);
        fillRect(x, y, w, h);
    }

    public static void drawImageAt(Image src, int x, int y) {
        graphics.drawImage(src, x, y, Graphics.TOP|Graphics.LEFT);
    }

    public static void drawImageRegion(Image src, int dx, int dy, int sx, int sy, int w, int h, int trans) {
        // Errors such as a region outside the source image are printed, and the frame goes on
        // without that region.
        try {
            graphics.drawRegion(src, sx, sy, w, h, trans, dx, dy, Graphics.TOP|Graphics.LEFT);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawRegion ->").append(e.toString()).toString());
        }
    }

    /**
     * Returns 1 rather than 0 for a null image, after printing an error line; getImageHeight does
     * the same.
     */
    public static final int getImageWidth(Image img) {
        if (img != null) {
            return img.getWidth();
        }

        System.out.println("************* ERREURE *************** getImageWidth ()");

        return 1;
    }

    public static final int getImageHeight(Image img) {
        if (img != null) {
            return img.getHeight();
        }

        System.out.println("************* ERREURE *************** getImageHeight ()");

        return 1;
    }
}
