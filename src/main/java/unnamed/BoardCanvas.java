/*
 * Draws a backgammon board on a canvas and turns taps into point selections. layoutBoard derives
 * all geometry from the canvas size and orientation, and renderBackground caches the triangles in
 * an image. paint then lays checkers, borne-off chips, dice, stake, score and message over that
 * image, either in full or only around the changed selection. One static instance is shared: the
 * static setters change its board, dice, selection, timer or message and request repaints, and
 * animateMove flies each moved checker along a parabola by repainting small regions around a drag
 * position. Without platform double buffering, drawing goes through an offscreen image that is
 * then copied to the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import se.melterel.bg.Backgammon;

public final class BoardCanvas extends GameCanvas {
   /**
    * Checker diameter and width of one point column, one fourteenth of the short side: twelve
    * points and the bar fill thirteen cells and the tray takes the rest.
    */
   public static byte cellSize;
   /**
    * Thickness of one borne-off chip in the tray, a quarter of a cell, e.g. 4 for a 17 pixel cell.
    */
   public static byte chipSpacing;
   public Board board;
   private byte[] dice;
   private boolean darkDice;
   /**
    * Board axis along which checkers stack; it is the width in the rotated layout and the height
    * otherwise.
    */
   public int longSide;
   public int shortSide;
   /**
    * Start of the second half of points, seven cells in, leaving cell six for the bar.
    */
   public int barOffset;
   /**
    * Position along the short axis of each of the twelve point columns: entries 0 to 5 from the
    * edge, 6 to 11 after the bar; with a 17 pixel cell they are 0, 17 ... 85, then 119 ... 204.
    */
   public int[] pointOffsets = new int[12];
   /**
    * Height reached by each line of a triangle as it moves in from the column edge toward the
    * apex.
    */
   public int[] triangleSteps;
   private Image boardImage;
   /**
    * Selected point index, -1 for none and 26 for the tray.
    */
   private byte selected = -1;
   /**
    * Selection before the last change, kept so a partial paint can restore its plain look.
    */
   private byte previousSelected = -1;
   /**
    * Set together with a repaint request when the whole board must be drawn; paint consumes it.
    */
   private boolean needsRedraw;
   private static BoardCanvas instance = new BoardCanvas();
   /**
    * Full-size buffer: target of composed frames when the platform does not double buffer, and the
    * still board snapshot under a flying checker.
    */
   private static Image offscreen;
   private boolean highlighted;
   private static Image[][] diceImages = new Image[2][6];
   private int[][] diceCenters;
   /**
    * Sweep of the timer arc in degrees, negative while running, -1 when no timer is shown.
    */
   private short timerAngle = -1;
   /**
    * Orientation used at the last layout; drawBoard compares it with Backgammon.rotateBoard to
    * spot a change.
    */
   private static boolean vertical;
   /**
    * Rectangles as x, y, width, height: the tray where borne-off chips stack, and the bar column
    * repainted for points 0 and 25.
    */
   private int[] topTray;
   private int[] bottomTray;
   /**
    * Canvas size at the last layout, compared on each paint.
    */
   private static short boardHeight;
   private static short boardWidth;
   /**
    * Position of the timer arc: the bar column and the centre of the long axis.
    */
   private static short ringStart;
   private static short ringCenter;
   private static Font labelFont;
   private static String message;
   /**
    * Fill and outline colour of each side; an outline is drawn only when the two differ, so black
    * checkers get none.
    */
   private static final int[] blackColors;
   private static final int[] whiteColors;
   /**
    * Top-left of the checker being animated; dragX of -1 means no animation.
    */
   private static int dragX;
   private static int dragY;
   /**
    * Turn of the player whose checker is in flight, 0 otherwise; paint counts that checker as
    * still on the board.
    */
   private static byte movingPlayer;
   /**
    * Non-zero value passed to a new TurnThread after the next ordinary paint, then cleared so it
    * starts only once.
    */
   public byte pendingAnimation;
   /**
    * Timer angle last drawn, used to throttle timer repaints.
    */
   private static short lastArcAngle;
   /**
    * Receiver of point selections from taps; taps are ignored while it is null.
    */
   private static HumanPlayer moveListener;

   /**
    * Derives all geometry from the canvas size. With rotateBoard the board is laid out rotated,
    * with the long side along the width. Rerun whenever size or orientation changes.
    */
   public final void layoutBoard() {
      if(Backgammon.rotateBoard) {
         this.longSide = this.getWidth();
         this.shortSide = this.getHeight();
         vertical = true;
      } else {
         this.longSide = this.getHeight();
         this.shortSide = this.getWidth();
         vertical = false;
      }

      boardHeight = (short)this.getHeight();
      boardWidth = (short)this.getWidth();
      // Example: a 240 pixel short side gives cell 17 and chip spacing 4.
      cellSize = (byte)(this.shortSide / 14);
      chipSpacing = (byte)(cellSize >> 2);
      ringStart = (short)(cellSize * 6);
      // Subtraction binds before the shift, so this is (height - cellSize) / 2, centring the timer
      // arc.
      ringCenter = (short)(this.getHeight() - cellSize >> 1);

      // Builds twelve 15 by 15 die faces, set 0 light and set 1 grey. Pips: odd values get the
      // centre pip, all but 1 get one diagonal pair, 4 and up the other diagonal, and 6 the two
      // middle side pips; a 5 is the centre plus four corners.
      for(int i = 0; i < 2; ++i) {
         Graphics g;
         for(int j = 1; j <= 6; ++j) {
            diceImages[i][j - 1] = Image.createImage(15, 15);
            (g = diceImages[i][j - 1].getGraphics()).setColor(i == 0?16777215:11184810);
            g.fillRect(0, 0, 15, 15);
            g.setColor(0);
            g.drawRect(0, 0, 14, 14);
            if(j % 2 == 1) {
               g.fillRect(6, 6, 3, 3);
            }

            if(j != 1) {
               g.fillRect(2, 2, 3, 3);
               g.fillRect(10, 10, 3, 3);
            }

            if(j >= 4) {
               g.fillRect(10, 2, 3, 3);
               g.fillRect(2, 10, 3, 3);
            }

            if(j == 6) {
               g.fillRect(2, 6, 3, 3);
               g.fillRect(10, 6, 3, 3);
            }
         }
      }

      // Both dice sit on the middle of the long axis; the first three cells in, the second nine
      // cells plus a tenth of the short side in, on the far side of the bar.
      this.diceCenters = new int[][]{{vertical?this.longSide >> 1:cellSize * 3, vertical?cellSize * 3:this.longSide >> 1}, {vertical?this.longSide >> 1:cellSize * 9 + this.shortSide / 10, vertical?cellSize * 9 + this.shortSide / 10:this.longSide >> 1}};
      this.barOffset = cellSize * 7;

      int i;
      for(i = 0; i < 6; ++i) {
         this.pointOffsets[i] = cellSize * i;
      }

      for(i = 0; i < 6; ++i) {
         this.pointOffsets[i + 6] = this.barOffset + cellSize * i;
      }

      // Triangles reach about a third of the long side: step s gives (third + 1) * 2s / cellSize.
      // With long side 320 and cell 17, the third is 106 and the last step, 8, gives 107 * 16 / 17
      // = 100.
      this.triangleSteps = new int[(cellSize >> 1) + 1];
      i = 2 * this.longSide / 6;

      for(int step = 0; step < (cellSize >> 1) + 1; ++step) {
         this.triangleSteps[step] = (i + 1) * step * 2 / cellSize;
      }

      // Recreated because the buffer must match the new canvas size.
      offscreen = Image.createImage(this.getWidth(), this.getHeight());
      // Unrotated, the tray spans the whole long axis past thirteen cells and the bar column is
      // one cell at six cells; rotated, the same rectangles swap axes.
      if(!vertical) {
         int[] top = new int[4];
         top[0] = 13 * cellSize;
         top[2] = this.shortSide - 13 * cellSize;
         top[3] = this.longSide;
         this.topTray = top;
         int[] bottom = new int[4];
         bottom[0] = cellSize * 6;
         bottom[2] = cellSize;
         bottom[3] = this.longSide;
         this.bottomTray = bottom;
      } else {
         int[] top = new int[4];
         top[1] = 13 * cellSize;
         top[2] = this.longSide;
         top[3] = this.shortSide - 13 * cellSize;
         this.topTray = top;
         int[] bottom = new int[4];
         bottom[1] = cellSize * 6;
         bottom[2] = this.longSide;
         bottom[3] = cellSize;
         this.bottomTray = bottom;
      }

   }

   public static final BoardCanvas getInstance() {
      return instance;
   }

   /**
    * Draws the checkers of a point, where 0 and 25 are the bar. x runs along the long axis and y
    * across it; points up to 12 stack from the far end toward the middle, higher points from the
    * near end. Rotated, the screen position becomes (longSide - x - cellSize, y).
    */
   public final void drawPoint(Graphics g, int pointIndex) {
      int x = 1;
      int y = 0;
      if(pointIndex <= 12) {
         x = this.longSide - 1 - cellSize;
      }

      if(pointIndex != 0 && pointIndex != 25) {
         if(pointIndex <= 12) {
            // Example: point 5 uses pointOffsets[7] and point 20 uses pointOffsets[7] too, so they
            // face each other across the board.
            y = this.pointOffsets[12 - pointIndex];
         } else {
            y = this.pointOffsets[pointIndex - 13];
         }
      } else {
         // Bar checkers sit in cell column six. With a stake above 1 the stake number is drawn at
         // the far end while the cube is offered, else at the near end, and that end's bar stack
         // is shifted inward by one font height plus one pixel to make room.
         y = cellSize * 6 + 1;
         if(GameState.current.stake > 1) {
            String stakeText = String.valueOf(GameState.current.stake);
            int fontHeight = g.getFont().getHeight();
            g.setColor(0);
            if(GameState.current.cubeOffered) {
               if(pointIndex == 0) {
                  --x;
                  x -= fontHeight;
               }

               if(vertical) {
                  g.drawString(stakeText, 1, cellSize * 6, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawString(stakeText, y + cellSize / 2, this.longSide - 1, Graphics.BOTTOM | Graphics.HCENTER);
               }
            } else {
               if(pointIndex == 25) {
                  ++x;
                  x += fontHeight;
               }

               if(vertical) {
                  g.drawString(stakeText, this.longSide - 1, cellSize * 6, Graphics.TOP | Graphics.RIGHT);
               } else {
                  g.drawString(stakeText, y + cellSize / 2, 1, Graphics.TOP | Graphics.HCENTER);
               }
            }
         }
      }

      byte count;
      // Empty points return here, after the stake text but before any clip test.
      if((count = this.board.pointAt(pointIndex)) == 0) {
         return;
      }

      // Skips the column when it lies wholly outside the clip, so a partial repaint only draws the
      // points it touches.
      if(vertical && (g.getClipX() > this.longSide - x || g.getClipX() + g.getClipWidth() < this.longSide - x - cellSize || g.getClipY() > y + cellSize || g.getClipY() + g.getClipHeight() < y) || !vertical && (g.getClipX() > y + cellSize || g.getClipX() + g.getClipWidth() < y || g.getClipY() > x + cellSize || g.getClipY() + g.getClipHeight() < x)) {
         return;
      }

      if(count < 0) {
         count = (byte)(-count);
      }

      // A selected point is filled with a single highlight colour (a one-element array, so no
      // outline); otherwise a negative count means white and a positive one black.
      int[] colors = pointIndex == this.selected?new int[]{this.highlighted?16776960:16512}:(this.board.pointAt(pointIndex) < 0?whiteColors:blackColors);
      g.setColor(colors[0]);
      // squeeze the stack when it would not fit in half the height
      byte step = (byte)(cellSize * count > this.getHeight() >> 1?(this.getHeight() - cellSize) / (count << 1):cellSize);

      for(int i = 0; i < count; ++i) {
         g.fillArc(vertical?this.longSide - x - cellSize:y, vertical?y:x, cellSize, cellSize, 0, 360);
         if(colors.length > 1 && colors[0] != colors[1]) {
            g.setColor(colors[1]);
            g.drawArc(vertical?this.longSide - x - cellSize:y, vertical?y:x, cellSize, cellSize, 0, 360);
            g.setColor(colors[0]);
         }

         // Each checker moves toward the middle by step. When cellSize * count passes half the
         // height the stack is squeezed: height 320, cell 17, 10 checkers gives 170 > 160, so step
         // = 303 / 20 = 15.
         x += pointIndex > 12?step:-step;
      }

   }

   public final int pointColor(int point) {
      // An occupied selected point keeps its normal triangle colour because its checkers show the
      // selection; others alternate by parity.
      return point == this.selected && this.board.pointAt(point) == 0?(this.highlighted?16776960:16512):(point % 2 == 0?16777215:16711680);
   }

   /**
    * Paints the felt, all twenty-four triangles, the outer border and both tray outlines once into
    * boardImage, which every full paint copies before adding checkers.
    */
   public final void renderBackground() {
      this.boardImage = Image.createImage(this.getWidth(), this.getHeight());
      Graphics g = this.boardImage.getGraphics();
      g.setColor(32832);
      g.fillRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);

      int i;
      for(i = 1; i <= 12; ++i) {
         this.drawTriangle(g, i, this.pointColor(i));
         this.drawTriangle(g, 25 - i, this.pointColor(25 - i));
      }

      g.setColor(0);
      g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
      g.setColor(0);
      g.drawRect(this.topTray[0], this.topTray[1], this.topTray[2], this.topTray[3]);
      g.drawRect(this.bottomTray[0], this.bottomTray[1], this.bottomTray[2], this.bottomTray[3]);
   }

   public final void drawTriangle(Graphics g, int point, int colour) {
      g.setColor(colour);
      int offset = this.barOffset;
      // Maps the point to a slot along the short axis: 1-6 are slots 5 to 0 after the bar, 7-12
      // slots 5 to 0 before it, 13-18 slots 0 to 5 before it and 19-24 slots 0 to 5 after it.
      // Point 3 starts at 7 + 3 = 10 cells.
      int slot = 6 - point;
      int x = 1;
      if(point <= 12) {
         x = this.longSide - 1;
      }

      if(point > 6 && point <= 12) {
         offset = 0;
         slot = 12 - point;
      } else if(point > 12 && point <= 18) {
         offset = 0;
         slot = point - 13;
      } else if(point > 18) {
         slot = point - 19;
      }

      int start = offset + slot * cellSize;
      int end = offset + (slot + 1) * cellSize;

      // Draws pairs of lines from both sides of the column inward, each reaching triangleSteps[i],
      // so they meet at the apex in the column centre; points up to 12 hang from the far edge, the
      // rest rise from the near edge.
      for(int i = 0; i < (cellSize >> 1) + 1; ++i) {
         if(!vertical) {
            if(point > 12) {
               g.drawLine(start + i, x, start + i, x + this.triangleSteps[i]);
               g.drawLine(end - i, x, end - i, x + this.triangleSteps[i]);
            } else {
               g.drawLine(start + i, x, start + i, x - this.triangleSteps[i]);
               g.drawLine(end - i, x, end - i, x - this.triangleSteps[i]);
            }
         } else if(point > 12) {
            g.drawLine(this.longSide - x, start + i, this.longSide - (x + this.triangleSteps[i]), start + i);
            g.drawLine(this.longSide - x, end - i, this.longSide - (x + this.triangleSteps[i]), end - i);
         } else {
            g.drawLine(this.longSide - x, start + i, this.longSide - (x - this.triangleSteps[i]), start + i);
            g.drawLine(this.longSide - x, end - i, this.longSide - (x - this.triangleSteps[i]), end - i);
         }
      }

   }

   private final void drawBoard(Graphics g, boolean repaint) {
      // A size or rotation change since the last layout forces a new layout, a new background and
      // a full paint.
      if(this.getWidth() != boardWidth || this.getHeight() != boardHeight || Backgammon.rotateBoard != vertical) {
         this.layoutBoard();
         this.boardImage = null;
         repaint = true;
      }

      // A clip covering the whole canvas is treated as a full paint, since the partial branch only
      // redraws selections.
      if(!repaint && this.getWidth() == g.getClipWidth() && this.getHeight() == g.getClipHeight()) {
         repaint = true;
      }

      if(this.boardImage == null) {
         this.renderBackground();
      }

      // During an animation only the still snapshot and the flying checker are drawn; the snapshot
      // excludes the checker, so no trail remains.
      if(dragX != -1) {
         g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
         int[] colors = this.board.turn == 1?blackColors:whiteColors;
         g.setColor(colors[0]);
         g.fillArc(dragX, dragY, cellSize, cellSize, 0, 360);
         if(colors[0] != colors[1]) {
            g.setColor(colors[1]);
            g.drawArc(dragX, dragY, cellSize, cellSize, 0, 360);
         }

      } else if(this.timerAngle != -1) {
         g.setColor(160);
         if(vertical) {
            g.fillArc(ringCenter, ringStart, cellSize, cellSize, 90, this.timerAngle);
         } else {
            g.fillArc(ringStart, ringCenter, cellSize, cellSize, 90, this.timerAngle);
         }

         lastArcAngle = this.timerAngle;
      } else {
         // Without platform double buffering, drawing goes to the offscreen buffer clipped like
         // the screen and is copied over in one step below.
         Graphics target;
         if(!this.isDoubleBuffered()) {
            target = offscreen.getGraphics();
            target.setFont(labelFont);
            target.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
         } else {
            target = g;
         }

         int blackCount = 0;
         int whiteCount;
         if(repaint) {
            target.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // An empty selected point shows selection through its triangle, drawn here over the
            // cached background; 26 is the tray, not a point.
            if(this.selected != -1 && this.selected != 26 && this.board.pointAt(this.selected) == 0) {
               this.drawTriangle(target, this.selected, this.pointColor(this.selected));
            }

            for(whiteCount = 0; whiteCount < 26; ++whiteCount) {
               this.drawPoint(target, whiteCount);
            }

            // Counts checkers still on the board, positive for black and negative for white; 15
            // minus each count are drawn as borne-off chips, e.g. 12 black on board gives 3 chips.
            whiteCount = 0;

            for(byte point = 0; point <= 25; ++point) {
               if(this.board.pointAt(point) > 0) {
                  blackCount += this.board.pointAt(point);
               } else {
                  whiteCount -= this.board.pointAt(point);
               }
            }

            // the checker currently being animated is off the board
            if(movingPlayer == -1) {
               ++whiteCount;
            } else if(movingPlayer == 1) {
               ++blackCount;
            }

            // In a match the player's score, match length minus points left, is written at the
            // tray's start and the chips begin below it; match length 5 with 2 left shows 3.
            int blackOffset = 1;
            if(GameState.current.matchLength != 1) {
               target.setColor(0);
               if(vertical) {
                  target.drawString(String.valueOf(GameState.current.matchLength - GameState.current.pointsLeftB), this.topTray[2] - 2, this.topTray[1] + 1, Graphics.TOP | Graphics.RIGHT);
               } else {
                  target.drawString(String.valueOf(GameState.current.matchLength - GameState.current.pointsLeftB), this.topTray[0] + 2, this.topTray[1] + 1, Graphics.TOP | Graphics.LEFT);
               }

               blackOffset = target.getFont().getHeight() + 1;
            }

            target.setColor(blackColors[0]);

            // Black chips stack from the far end, chip k at longSide - offset - (k + 1) *
            // chipSpacing - k, leaving a one pixel gap between chips.
            for(byte chip = 0; chip < 15 - blackCount; ++chip) {
               if(vertical) {
                  target.fillRect(blackOffset + chip * chipSpacing + chip, 13 * cellSize + 2, chipSpacing, cellSize);
               } else {
                  target.fillRect(13 * cellSize + 2, this.longSide - blackOffset - (chip + 1) * chipSpacing - chip, cellSize, chipSpacing);
               }
            }

            int whiteOffset = 1;
            if(GameState.current.matchLength != 1) {
               target.setColor(0);
               if(vertical) {
                  target.drawString(String.valueOf(GameState.current.matchLength - GameState.current.pointsLeftA), this.topTray[0] + 2, this.topTray[1] + 1, Graphics.TOP | Graphics.LEFT);
               } else {
                  target.drawString(String.valueOf(GameState.current.matchLength - GameState.current.pointsLeftA), this.topTray[0] + 2, this.topTray[3] - 1, Graphics.BOTTOM | Graphics.LEFT);
               }

               whiteOffset = target.getFont().getHeight() + 1;
            }

            target.setColor(whiteColors[0]);

            // White chips stack from the near end of the tray in the same way.
            for(int chip = 0; chip < 15 - whiteCount; ++chip) {
               if(vertical) {
                  target.fillRect(this.longSide - whiteOffset - (chip + 1) * chipSpacing - chip, 13 * cellSize + 2, chipSpacing, cellSize);
               } else {
                  target.fillRect(1 + 13 * cellSize + 2, whiteOffset + chip * chipSpacing + chip, cellSize, chipSpacing);
               }
            }

            if(this.dice != null) {
               // Die values 1 to 6 index faces 0 to 5; darkDice picks the grey set.
               target.drawImage(diceImages[this.darkDice?1:0][this.dice[0] - 1], this.diceCenters[0][0], this.diceCenters[0][1], Graphics.HCENTER | Graphics.VCENTER);
               target.drawImage(diceImages[this.darkDice?1:0][this.dice[1] - 1], this.diceCenters[1][0], this.diceCenters[1][1], Graphics.HCENTER | Graphics.VCENTER);
            }

            if(this.selected == 26) {
               target.setColor(16776960);
               target.drawRect(this.topTray[0], this.topTray[1], this.topTray[2], this.topTray[3]);
            }

            if(message != null) {
               Font font = Font.getDefaultFont();
               String rest = message;
               Vector lines = new Vector();
               int maxWidth = 0;

               // word-wrap the message to the screen width
               while(rest.length() > 0) {
                  if(font.stringWidth(rest) < this.getWidth()) {
                     if(font.stringWidth(rest) > maxWidth) {
                        maxWidth = font.stringWidth(rest);
                     }

                     lines.addElement(rest);
                     rest = "";
                  } else {
                     int cut;
                     for(cut = rest.lastIndexOf(' '); font.stringWidth(rest.substring(0, cut)) > this.getWidth(); cut = rest.lastIndexOf(' ', cut - 1)) {
                        ;
                     }

                     lines.addElement(rest.substring(0, cut));
                     if(font.stringWidth(rest.substring(0, cut)) > maxWidth) {
                        maxWidth = font.stringWidth(rest.substring(0, cut));
                     }

                     rest = rest.substring(cut + 1);
                  }
               }

               target.setFont(font);
               target.setColor(16777215);
               // The box is centred with five pixels of padding at each side and two above and
               // below the lines.
               int boxX = (this.getWidth() - maxWidth >> 1) - 5;
               int boxY = (this.getHeight() - font.getHeight() * lines.size() >> 1) - 2;
               target.fillRoundRect(boxX, boxY, maxWidth + 10, font.getHeight() * lines.size() + 4, 3, 3);
               target.setColor(0);
               target.drawRoundRect(boxX, boxY, maxWidth + 10, font.getHeight() * lines.size() + 4, 3, 3);

               for(int line = 0; line < lines.size(); ++line) {
                  target.drawString((String)lines.elementAt(line), this.getWidth() >> 1, (this.getHeight() - font.getHeight() * lines.size() >> 1) + line * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
               }
            }
         } else {
            // A partial paint redraws only the old and new selection: the triangle if the point is
            // empty, its checkers otherwise.
            if(this.previousSelected != -1 && this.previousSelected != 26) {
               if(this.board.pointAt(this.previousSelected) == 0) {
                  this.drawTriangle(target, this.previousSelected, this.pointColor(this.previousSelected));
               } else {
                  this.drawPoint(target, this.previousSelected);
               }
            }

            if(this.selected != -1 && this.selected != 26) {
               if(this.board.pointAt(this.selected) == 0) {
                  this.drawTriangle(target, this.selected, this.pointColor(this.selected));
               } else {
                  this.drawPoint(target, this.selected);
               }
            }

            if(this.selected == 26 || this.previousSelected == 26) {
               // The tray outline goes to the highlight colour when selected and back to black
               // when deselected.
               target.setColor(this.selected == 26?16776960:0);
               target.drawRect(this.topTray[0], this.topTray[1], this.topTray[2], this.topTray[3]);
            }
         }

         if(!this.isDoubleBuffered()) {
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         // Only ordinary paints reach here, so a pending TurnThread is not started during an
         // animation or timer frame.
         if(this.pendingAnimation != 0) {
            byte animation = this.pendingAnimation;
            this.pendingAnimation = 0;
            (new TurnThread(animation)).start();
         }

      }
   }

   public final synchronized void paint(Graphics g) {
      // needsRedraw is consumed by each paint, so a full paint is not repeated for later partial
      // requests.
      this.drawBoard(g, this.needsRedraw);
      this.needsRedraw = false;
   }

   /**
    * Requests a repaint of only the region of one point, the bar or the tray. When fullRepaints is
    * set, the whole canvas is repainted instead.
    */
   public static final void repaintPoint(byte point) {
      if(Backgammon.fullRepaints) {
         instance.repaint();
         instance.needsRedraw = true;
      } else {
         // Point 26 repaints the tray, 0 and 25 the bar column, 1-24 half a column on their side;
         // other values, such as -1, request nothing but still set needsRedraw. Unrotated point 5
         // is x = pointOffsets[7], the lower half.
         if(point != 0 && point != 25) {
            if(point == 26) {
               instance.repaint(instance.topTray[0], instance.topTray[1], instance.topTray[2], instance.topTray[3]);
            } else if(point > 0) {
               int offset = point > 12?instance.pointOffsets[point - 13]:instance.pointOffsets[12 - point];
               if(vertical) {
                  instance.repaint(point > 12?instance.longSide / 2:0, offset, instance.longSide / 2, cellSize);
               } else {
                  instance.repaint(offset, point > 12?0:instance.longSide / 2, cellSize, instance.longSide / 2);
               }
            }
         } else {
            instance.repaint(instance.bottomTray[0], instance.bottomTray[1], instance.bottomTray[2], instance.bottomTray[3]);
         }

         instance.needsRedraw = true;
      }
   }

   public static final void highlightPoint(byte point, boolean highlight) {
      // Requests both old and new regions before updating the fields; the call does nothing when
      // point and highlight are unchanged.
      if(point != instance.selected || highlight != instance.highlighted) {
         repaintPoint(instance.selected);
         repaintPoint(point);
         instance.previousSelected = instance.selected;
         instance.selected = point;
         instance.highlighted = highlight;
      }

   }

   public static final void clearHighlight() {
      instance.previousSelected = instance.selected;
      repaintPoint(instance.selected);
      instance.selected = -1;
   }

   public static final void setBoard(Board board, boolean update) {
      // The board is kept by reference, so later changes to it show on the next paint; with update
      // set the call blocks until the paint is served.
      instance.board = board;
      instance.needsRedraw = true;
      instance.repaint();
      if(update) {
         instance.serviceRepaints();
      }

   }

   public static final void showBoard(Board board) {
      setBoard(board, true);
   }

   public static final void setDice(byte[] dice) {
      // A sound plays only when dice are set, not cleared; any failure starting the player is
      // ignored.
      if(dice != null && Backgammon.audioAvailable && Backgammon.soundEnabled) {
         try {
            ((Player)Backgammon.dicePlayer).start();
         } catch (Throwable ignored) {
            ;
         }
      }

      instance.dice = dice;
      // Dice set this way are always drawn in the light set.
      refresh(false);
   }

   /**
    * Full paint that blocks until served; dark chooses the grey dice.
    */
   public static final void refresh(boolean dark) {
      instance.darkDice = dark;
      instance.needsRedraw = true;
      instance.repaint();
      instance.serviceRepaints();
   }

   public static final void setTimerProgress(byte progress) {
      if(progress == -1) {
         instance.timerAngle = -1;
         instance.needsRedraw = true;
      } else {
         // Progress is a percentage mapped to a negative sweep: 25 gives -90 degrees.
         instance.timerAngle = (short)(-360 * progress / 100);
      }

      // Repaints only once the arc grows by more than 20 degrees past the last drawn one or
      // shrinks: after -90, 30 gives -108 and is skipped, 31 gives -111 and is drawn.
      if(instance.timerAngle < lastArcAngle - 20 || instance.timerAngle > lastArcAngle) {
         if(Backgammon.fullRepaints) {
            instance.repaint();
         } else if(vertical) {
            instance.repaint(ringCenter, ringStart, cellSize, cellSize);
         } else {
            instance.repaint(ringStart, ringCenter, cellSize, cellSize);
         }

         instance.serviceRepaints();
      }

   }

   public static final void setMoveListener(HumanPlayer moveListener) {
      BoardCanvas.moveListener = moveListener;
   }

   public final void pointerPressed(int x, int y) {
      if(moveListener != null) {
         // A tap within 15 pixels of a die centre on both axes reports -1.
         if((Math.abs(this.diceCenters[0][0] - x) >= 15 || Math.abs(this.diceCenters[0][1] - y) >= 15) && (Math.abs(this.diceCenters[1][0] - x) >= 15 || Math.abs(this.diceCenters[1][1] - y) >= 15)) {
            int slot;
            // The slot is the tap's cell across the short axis; the bar cell gives 0, cells past
            // 12 the tray, and the long-axis half picks 13-24 or 1-12, with cells after the bar
            // shifted down by one. Cell 17, tap at 130 in the lower half: cell 7 becomes 6, so
            // point 6.
            if((slot = (vertical?y:x) / cellSize) == 6) {
               moveListener.onPointSelected((byte)0);
            } else if(slot > 12) {
               moveListener.onPointSelected((byte)26);
            } else if(vertical?x > this.longSide >> 1:y < this.longSide >> 1) {
               moveListener.onPointSelected((byte)((slot > 6?slot - 1:slot) + 13));
            } else {
               moveListener.onPointSelected((byte)(12 - (slot > 6?slot - 1:slot)));
            }
         } else {
            moveListener.onPointSelected((byte)-1);
         }

      }
   }

   public static final void setMessage(String s) {
      // Shown on the next full paint; null removes the box.
      message = s;
      instance.needsRedraw = true;
      instance.repaint();
   }

   /**
    * Returns the screen top-left of checker chipIndex on a point, using the same stacking, squeeze
    * and stake offsets as drawPoint; an index equal to the count gives the free slot above the
    * stack.
    */
   private static final int[] pointPosition(Board board, int pointIndex, int chipIndex) {
      int x = 1;
      int y = 0;
      if(pointIndex <= 12) {
         x = instance.longSide - 1 - cellSize;
      }

      if(pointIndex != 0 && pointIndex != 25) {
         if(pointIndex <= 12) {
            y = instance.pointOffsets[12 - pointIndex];
         } else {
            y = instance.pointOffsets[pointIndex - 13];
         }
      } else {
         y = cellSize * 6 + 1;
         if(GameState.current.stake > 1) {
            if(GameState.current.cubeOffered && pointIndex == 0) {
               x -= (labelFont.getHeight() + 1);
            } else if(!GameState.current.cubeOffered && pointIndex == 25) {
               x += (labelFont.getHeight() + 1);
            }
         }
      }

      byte count = (byte)Math.abs(board.pointAt(pointIndex));
      x += chipIndex * (pointIndex > 12?(count * cellSize > instance.getHeight() >> 1?(instance.getHeight() - cellSize) / (count << 1):cellSize):-(count * cellSize > instance.getHeight() >> 1?(instance.getHeight() - cellSize) / (count << 1):cellSize));
      return vertical?new int[]{instance.longSide - x - cellSize, y}:new int[]{y, x};
   }

   public static final void animateMove(Board board, MoveSequence moves) {
      movingPlayer = board.turn;
      byte[] steps = moves.steps;
      // Works on a copy, leaving the caller's board unchanged.
      Board moving = new Board(board);

      for(int move = 0; move < moves.moveCount(); ++move) {
         byte from = steps[move << 1];
         byte to = steps[(move << 1) + 1];
         // Lifts the checker first so that the snapshot excludes it while it flies. Without platform
         // double buffering, the paint that setBoard serves draws the snapshot.
         moving.points[from] -= moving.turn;
         setBoard(moving, !instance.isDoubleBuffered());
         if(instance.isDoubleBuffered()) {
            instance.drawBoard(offscreen.getGraphics(), true);
         }

         // After lifting, the origin count equals the lifted checker's old index; a lone opposing
         // checker at the target is replaced, so the landing index is 0 there.
         int[] fromPos = pointPosition(moving, from, Math.abs(moving.pointAt(from)));
         int[] toPos = pointPosition(moving, to, moving.pointAt(to) != -moving.turn?Math.abs(moving.pointAt(to)):0);
         // A move to 0 ends in the player's end of the tray instead of on a point.
         if(to == 0) {
            toPos = vertical?new int[]{board.turn == 1?1:instance.topTray[2] - cellSize - 1, instance.topTray[1]}:new int[]{instance.topTray[0], board.turn == 1?instance.longSide - cellSize - 1:1};
         }

         // step along the axis with the larger distance, the other follows a parabola
         boolean horizontal = Math.abs(fromPos[0] - toPos[0]) > Math.abs(fromPos[1] - toPos[1]);
         // Each frame moves 2 pixels along the main axis, snapping when 1 pixel is left so odd
         // distances end exactly.
         dragX = fromPos[0];
         dragY = fromPos[1];

         while(horizontal && dragX != toPos[0] || !horizontal && dragY != toPos[1]) {
            int oldX = dragX - 1;
            int oldY = dragY - 1;
            if(horizontal) {
               dragX += (toPos[0] > fromPos[0]?2:-2);
               if(Math.abs(dragX - toPos[0]) == 1) {
                  dragX = toPos[0];
               }

               // Parabola through both ends: at dragX = fromPos[0] it gives fromPos[1], and at
               // dragX = toPos[0] it gives toPos[1].
               dragY = fromPos[1] + (fromPos[1] - toPos[1]) * (dragX * dragX - fromPos[0] * fromPos[0]) / (fromPos[0] * fromPos[0] - toPos[0] * toPos[0]);
            } else {
               dragY += (toPos[1] > fromPos[1]?2:-2);
               if(Math.abs(dragY - toPos[1]) == 1) {
                  dragY = toPos[1];
               }

               dragX = fromPos[0] + (fromPos[0] - toPos[0]) * (dragY * dragY - fromPos[1] * fromPos[1]) / (fromPos[1] * fromPos[1] - toPos[1] * toPos[1]);
            }

            long time = System.currentTimeMillis();
            // Repaints the area around the old and new positions and waits for it, so each frame
            // is shown before sleeping.
            instance.repaint(Math.max(Math.min(dragX - 1, oldX), 0), Math.max(Math.min(dragY - 1, oldY), 0), Math.max(dragX - 1, oldX) + cellSize + 3, Math.max(dragY - 1, oldY) + cellSize + 3);
            instance.serviceRepaints();
            // Aims at 20 milliseconds per frame; a slower paint gives a negative sleep, whose
            // exception is caught below.
            long sleepTime = 20L - (System.currentTimeMillis() - time);

            try {
               Thread.sleep(sleepTime);
            } catch (Exception ignored) {
               ;
            }
         }

         // Leaving drag mode before the board update lets the next paint draw normally.
         dragX = -1;
         // a single opposing checker is hit and sent to the bar
         if(moving.points[to] == -moving.turn) {
            moving.points[to] = 0;
            byte bar = moving.turn == 1?(byte)0:(byte)25;
            moving.points[bar] = (byte)(moving.points[bar] - moving.turn);
         }

         // A checker moved to 0 leaves the board and is not added to any point.
         if(to != 0) {
            moving.points[to] += moving.turn;
         }
      }

      // Clearing this lets chip counts reflect only checkers on the board again.
      movingPlayer = 0;
   }

   static {
      labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      blackColors = new int[2];
      whiteColors = new int[]{16777215, 0};
      dragX = -1;
      // Runs after the colours and die-image arrays are set, since the instance was created
      // earlier in static order.
      instance.layoutBoard();
   }
}
