package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.melterel.bg.Backgammon;

/**
 * A positioned text or image element drawn onto a canvas, with a dirty flag that allows partial
 * repaints.
 */
public final class CanvasItem {
    private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static final Font defaultFont = Font.getDefaultFont();
    public Object content;
    public boolean visible = true;
    public boolean bold;
    private int x;
    private int y;
    /**
     * The anchor assumed by contains and the partial repaint rectangle.
     */
    private int anchor = Graphics.TOP | Graphics.LEFT;
    private boolean dirty;
    private Font customFont;

    public CanvasItem(Object content, int x, int y, boolean visible) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.visible = visible;
    }

    public CanvasItem(Object content, int x, int y, int anchor) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }

    public CanvasItem(String content, int x, int y, Font customFont) {
        this(content, x, y, true);
        this.customFont = customFont;
    }

    /**
     * Assumes content is a String and a TOP | LEFT anchor; an Image content throws
     * ClassCastException. The custom font is ignored here.
     */
    public final boolean contains(int px, int py) {
        Font font = bold ? boldFont : defaultFont;
        return px >= x && py >= y && px <= (x + font.stringWidth((String) content)) && py <= y + font.getHeight();
    }

    public final void repaint(Canvas canvas) {
        Font font = customFont != null ? customFont : bold ? boldFont : defaultFont;
        // Once the flag is set, the whole canvas is repainted instead of just the item's text
        // rectangle.
        if (Backgammon.fullRepaints) {
            canvas.repaint();
        } else {
            canvas.repaint(x, y, font.stringWidth((String) content), font.getHeight());
        }
        dirty = true;
    }

    /**
     * Draws only when visible and either a full repaint is requested or the item was marked dirty;
     * a partial repaint clears the flag even when nothing is drawn. A full repaint keeps it, since
     * the partial repaint still queued for the item fills its rectangle again.
     */
    public final void paint(Graphics graphics, boolean fullRepaint) {
        if (visible && (fullRepaint || dirty)) {
            if (content instanceof String) {
                graphics.setFont(bold ? boldFont : defaultFont);
                // A custom font overrides the bold choice, but bold still selects the colour
                // below.
                if (customFont != null) {
                    graphics.setFont(customFont);
                }
                graphics.setColor(bold ? 16777020 : 0);
                graphics.drawString((String) content, x, y, anchor);
            } else if (content instanceof Image) {
                graphics.drawImage((Image) content, x, y, anchor);
            }
        }
        if (!fullRepaint) {
            dirty = false;
        }
    }
}
