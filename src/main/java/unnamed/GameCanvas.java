/*
 * Fills its area with one background color, draws its CanvasItem list in order of addition, and
 * passes input on: keys become game actions for a listener shared by all instances, and pointer
 * presses go to Backgammon.handlePointer. Input is ignored until setGame supplies a listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.melterel.bg.Backgammon;

public class GameCanvas extends Canvas {
    private static KeyListener game;
    private Vector widgets;

    public GameCanvas() {
        this.widgets = new Vector();
    }

    public static final void setGame(KeyListener listener) {
        game = listener;
    }

    public final void keyPressed(int keyCode) {
        if (game == null) {
            return;
        }

        // number keys 2, 4, 5, 6 and 8 act as UP, LEFT, FIRE, RIGHT and DOWN
        int action = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            default:
                // Other keys use the platform's game action, and a 0 result is still passed on.
                action = this.getGameAction(keyCode);
        }
        game.onKey(action);
    }

    public final void addWidget(CanvasItem widget) {
        if (widget != null) {
            this.widgets.addElement(widget);
        }
    }

    public void paint(Graphics graphics) {
        // a 1-pixel-wide clip at x 2 switches all items to full-canvas repaints
        if (graphics.getClipX() == 2 && graphics.getClipWidth() == 1) {
            Backgammon.fullRepaints = true;
        }

        graphics.setColor(2197016);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        Enumeration enumeration = this.widgets.elements();
        while (enumeration.hasMoreElements()) {
            CanvasItem widget = (CanvasItem) enumeration.nextElement();
            // Items get a full paint only when the clip spans the canvas width; otherwise each
            // draws only if marked dirty, and later items paint over earlier ones.
            widget.paint(graphics, graphics.getClipWidth() == this.getWidth());
        }
    }

    public void pointerPressed(int x, int y) {
        if (game != null) {
            Backgammon.handlePointer(x, y);
        }
    }
}
