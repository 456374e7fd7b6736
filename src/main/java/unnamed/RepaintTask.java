package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import se.melterel.bg.Backgammon;

 /**
  * Timer task that clears the board message and, when given a canvas, makes it current with the
  * game set again and requests a repaint.
  */
 public final  class  RepaintTask extends TimerTask
{
    private Canvas canvas;

    /**
     * Without a canvas, run only clears the message.
     */
    public RepaintTask()
    {
    }

    public RepaintTask(Canvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        BoardCanvas.setMessage(null);
        if (canvas != null)
        {
            GameCanvas.setGame(Backgammon.getInstance());
            Backgammon.display.setCurrent(canvas);
            canvas.repaint();
        }
    }
}
