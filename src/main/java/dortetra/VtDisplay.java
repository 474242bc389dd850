/*
 * Renders a terminal's character grid onto an AWT canvas through an off-screen image, and tracks a
 * mouse-drawn selection rectangle snapped to character cells. setFont derives the cell size and
 * the canvas size from the font metrics and the terminal's column and row counts, then discards
 * the off-screen image so that update rebuilds it at the new size. paint and update call
 * updateOffScreen, which reads the terminal's live screen arrays or a screenful copied from its
 * scrollback arrays. It draws each row as runs of cells that share attribute and colors, then XORs
 * the cursor block. The image is then copied to the window, with the selection outline drawn on
 * top.
 */
package dortetra;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class VtDisplay extends Canvas implements VtConstants,  MouseMotionListener,MouseListener {
  Font font;
  FontMetrics fontMetrics;
  /**
   * Cell metrics in pixels, recomputed by setFont. charWidth is measured from 'W', so every cell
   * has that width even with a proportional font.
   */
  int charWidth;
  int charHeight;
  int charDescent;
  /**
   * Pixel size of the whole grid, equal to the cell size times term.width and term.height. getSize
   * reports this instead of the component's bounds.
   */
  int screenWidth;
  int screenHeight;

  /**
   * Selection in pixel coordinates, with its corners snapped to cell edges. It starts empty and is
   * outlined only when both its width and height exceed zero.
   */
  Rectangle m_SelectRectangle = new Rectangle(0,0);

  Color bgColor = Color.black;
  Color fgColor = Color.lightGray;

  static final Color darkCyan = new Color(24,178,178);
  static final Color brightBlue = new Color(0,132,176);
  static final Color brightGreen = new Color(0x90,0xee,0x90);
  static final Color brightRed = new Color(0xff,0x54,0x54);

  /**
   * Created lazily by update at screenWidth by screenHeight. setFont sets it to null, so the next
   * update rebuilds it at the new size.
   */
  Image offScreenImage;
  Graphics offScreenGraphics;
  /**
   * Indexed by the char value of buffer cells below SP (0x00–0x1f), so it needs all 32 entries.
   * Values with no line-art shape map to NullDrawer and show only the background fill.
   */
  GraphicCharDrawer[] graphicCharDrawerTable = {
    /* 0 */ new NullDrawer(),
    /* 1 */ new DiamondDrawer(),
    /* 2 */ new NullDrawer(),
    /* 3 */ new NullDrawer(),
    /* 4 */ new NullDrawer(),
    /* 5 */ new NullDrawer(),
    /* 6 */ new NullDrawer(),
    /* 7 */ new NullDrawer(),
    /* 8 */ new NullDrawer(),
    /* 9 */ new NullDrawer(),
    /* a */ new NullDrawer(),
    /* b */ new BottomRightCornerDrawer(),
    /* c */ new TopRightCornerDrawer(),
    /* d */ new TopLeftCornerDrawer(),
    /* e */ new BottomLeftCornerDrawer(),
    /* f */ new CrossDrawer(),
    /* 10 */ new HiLineDrawer(),
    /* 11 */ new NullDrawer(),
    /* 12 */ new MidLineDrawer(),
    /* 13 */ new NullDrawer(),
    /* 14 */ new NullDrawer(),
    /* 15 */ new LeftTeeDrawer(),
    /* 16 */ new RightTeeDrawer(),
    /* 17 */ new DownTeeDrawer(),
    /* 18 */ new TeeDrawer(),
    /* 19 */ new VerticalLineDrawer(),
    /* 1a */ new NullDrawer(),
    /* 1b */ new NullDrawer(),
    /* 1c */ new NullDrawer(),
    /* 1d */ new NullDrawer(),
    /* 1e */ new NullDrawer(),
    /* 1f */ new NullDrawer()
  };
  DorteTra term;

  /**
   * Indices 0–7 are the normal colors and 8–15 their bright variants. setupGraphicsForFg adds 8
   * for bold, so foreground index 1 with bold selects entry 9.
   */
  static final Color[] colorTable = {
    /* 0 */ Color.black,
    /* 1 */ Color.red,
    /* 2 */ Color.green,
    /* 3 */ Color.orange,
    /* 4 */ Color.blue,
    /* 5 */ Color.magenta,
    /* 6 */ darkCyan,
    /* 7 */ Color.lightGray,
    /* 8 */ Color.darkGray,
    /* 9 */ brightRed,
    /* a */ brightGreen,
    /* b */ Color.yellow,
    /* c */ brightBlue,
    /* d */ Color.pink,
    /* e */ Color.cyan,
    /* f */ Color.white
  };

  boolean repaintPending = false;

  public VtDisplay(DorteTra terminal) {
    this(terminal, new Font("Monospaced", Font.PLAIN, 12));
  }

  public VtDisplay(DorteTra term, Font font) {
    debugPrint("-> VtDisplay.<init>");
    // term must be assigned before setFont runs, because setFont reads term.width and term.height
    // to size the screen.
    this.term = term;
    this.font = font;
    setFont(font);
    // Disabling the focus traversal keys lets Tab reach the canvas as an ordinary key event. Any
    // failure here is logged and ignored, so construction continues.
    try {
      setFocusTraversalKeysEnabled(false);
    } catch (Throwable tr) {
      debugPrint(tr.toString());
    }
    addMouseMotionListener (this);
    addMouseListener (this);
    debugPrint("<- VtDisplay.<init>");
  }

  public void setFont(Font font) {
    super.setFont(font);
    this.font = font;
    // Example: a font whose 'W' is 7 pixels wide, with a line height of 15, gives an 80x24 grid a
    // 560x360 pixel screen.
    fontMetrics = getFontMetrics(this.font);
    charWidth = fontMetrics.charWidth('W');
    charHeight = fontMetrics.getHeight();
    charDescent = fontMetrics.getDescent();
    screenWidth = charWidth * term.width;
    screenHeight = charHeight * term.height;
    offScreenImage = null;
    repaint();
  }

  /**
   * update -- overwrite the standard update method: we don't clear the screen to the background color.
   */

  public void update(Graphics g) {
    repaintPending = false;

    debugPrint("-> VtDisplay.update(Graphics)");

    // The image is allocated here rather than in the constructor, since createImage returns null
    // until the component is displayable.
    if (offScreenImage == null) {
      offScreenImage = createImage(screenWidth, screenHeight);
      offScreenGraphics = offScreenImage.getGraphics();
      offScreenGraphics.setFont(font);
    }
    // The whole grid is redrawn into the image each time, so the window never needs clearing to
    // the background first.
    updateOffScreen();
    g.drawImage(offScreenImage, 0, 0, null);

    debugPrint("RECTANGLE: " + m_SelectRectangle);

    // The outline is drawn on the window graphics, not on the off-screen image, so the next redraw
    // does not keep a stale selection.
    if (m_SelectRectangle.getHeight() > 0 && m_SelectRectangle.getWidth()> 0)
    {
	    Color oldColor = g.getColor ();
	    g.setColor (Color.GREEN);
	    g.drawRect ((int) m_SelectRectangle.getX(), (int) m_SelectRectangle.getY(), (int) m_SelectRectangle.getWidth(), (int) m_SelectRectangle.getHeight());
	    g.setColor (oldColor);
    }

    debugPrint("<- VtDisplay.update(Graphics)");
  }

  /**
   * paint: The VT100 display is rendered as a bit-mapped image.
   * Repainting delegates to update, which redraws the off-screen image
   * and copies it to the window.
   */

  public synchronized void paint(Graphics g) {
    update(g);
  }

  /**
   * updateOffScreen -- Update the offline image. Draw the contents of the
   * screen buffer, or of the scrollback buffer when scrolled back,
   * followed by the cursor.
   */

  public void updateOffScreen() {
    debugPrint("-> VtDisplay.updateOffScreen");

    char[] safeScreenBuffer;
    byte[] safeScreenAttrs;
    byte[] safeScreenForeground;
    byte[] safeScreenBackground;

    // At level 0 the live arrays are drawn directly. Otherwise a screenful is copied from the
    // scrollback arrays.
    if (term.scrollbackLevel == 0) {
      safeScreenBuffer = term.screenBuffer;
      safeScreenAttrs = term.screenAttrs;
      safeScreenForeground = term.screenForeground;
      safeScreenBackground = term.screenBackground;
    } else {
      safeScreenBuffer = new char[term.screenBuffer.length];
      safeScreenAttrs = new byte[safeScreenBuffer.length];
      safeScreenForeground = new byte[safeScreenBuffer.length];
      safeScreenBackground = new byte[safeScreenBuffer.length];
      // The level counts whole screens back from the end of the scrollback arrays. With 80x24
      // (1920 cells) and a 19200-cell scrollback, level 1 starts at 17280 and level 2 at 15360.
      // The level times the screen size must not exceed the scrollback length, or the offset goes
      // negative and arraycopy throws.
      int scrollOffset = term.scrollbackBuffer.length - safeScreenBuffer.length * term.scrollbackLevel;
      System.arraycopy(term.scrollbackBuffer, scrollOffset, safeScreenBuffer, 0, safeScreenBuffer.length);
      System.arraycopy(term.scrollbackAttrs, scrollOffset, safeScreenAttrs, 0, safeScreenBuffer.length);
      System.arraycopy(term.scrollbackForeground, scrollOffset, safeScreenForeground, 0, safeScreenBuffer.length);
      System.arraycopy(term.scrollbackBackground, scrollOffset, safeScreenBackground, 0, safeScreenBuffer.length);
    }

    // The previous call leaves the graphics in XOR mode from drawing the cursor, so paint mode
    // must be restored before the cells are drawn.
    offScreenGraphics.setPaintMode();

    for (int row = 0; row < term.height; row++) {
      debugPrint("drawing row: " + row);
      int runStart = 0;
      int runLength = 0;
      // A run starts at column 0 with the first cell's attribute and colors, so the first loop
      // pass only lengthens it to 1.
      int cell = row * term.width;
      byte runAttr = safeScreenAttrs[cell];
      byte runFg = safeScreenForeground[cell];
      byte runBg = safeScreenBackground[cell];
      // Example with attributes 0,0,1 in a three-column row: cells 0 and 1 extend the run to
      // length 2. Cell 2 differs, so columns 0–1 are drawn and a new run of length 1 starts at
      // column 2, which the end-of-row code draws.
      while (cell < (row + 1) * term.width) {
        if (runAttr != safeScreenAttrs[cell]
         || runFg != safeScreenForeground[cell]
         || runBg != safeScreenBackground[cell]) {
          // attribute changed! time to render the run so far
          debugPrint("drawing due to different attribute: "
            + "col=" + runStart
            + " len=" + runLength
            + " attr=" + runAttr
            + " bg=" + runBg
            + " fg=" + runFg
          );
          // draw bg
          setupGraphicsForBg(runAttr, runFg, runBg);
          // The background is filled before the text, so the glyphs land on their run's color.
          offScreenGraphics.fillRect(runStart * charWidth, row * charHeight,
                                     runLength * charWidth, charHeight);
          // draw text
          setupGraphicsForFg(runAttr, runFg, runBg);
          // The y passed is the text baseline: the bottom of the row minus the font descent.
          drawBytes(safeScreenBuffer, row * term.width + runStart, runLength, runStart * charWidth, (row + 1) * charHeight - charDescent);
          // The cell that broke the run begins the next one, hence a length of 1 rather than 0.
          runStart = cell % term.width;
          // latch new attribute
          runAttr = safeScreenAttrs[cell];
          runFg = safeScreenForeground[cell];
          runBg = safeScreenBackground[cell];
          runLength = 1;
        } else { // attribute is the same
          runLength++;
        }
        cell++;
      }
      debugPrint("drawing due to end of row: "
        + "col=" + runStart
        + " len=" + runLength
        + " attr=" + runAttr
        + " bg=" + runBg
        + " fg=" + runFg
      );
      // draw bg
      setupGraphicsForBg(runAttr, runFg, runBg);
      // Flushes the last run, which the loop never draws because no later cell in the row differs
      // from it.
      offScreenGraphics.fillRect(runStart * charWidth, row * charHeight,
                                 runLength * charWidth, charHeight);
      // draw text
      setupGraphicsForFg(runAttr, runFg, runBg);
      drawBytes(safeScreenBuffer, row * term.width + runStart, runLength,
                runStart * charWidth, (row + 1) * charHeight - charDescent);
    }
    // XOR mode swaps light-gray and black pixels and alters other colors reversibly, so the cursor
    // block inverts what it covers.
    offScreenGraphics.setColor(Color.lightGray);
    offScreenGraphics.setXORMode(Color.black);
    // After the last column is written the cursor waits at width for a deferred wrap; it is drawn
    // on the last column.
    int cursorCol = Math.min(term.cursorCol, term.width - 1);
    int cursorXOff = cursorCol * charWidth;
    int cursorYOff = term.cursorRow * charHeight;
    // The cursor widens to two cells when the character under it is wider than a cell in this
    // font. A zero char counts as narrow.
    char cursorChar = safeScreenBuffer[term.cursorRow * term.width + cursorCol];
    if (cursorChar != 0 && fontMetrics.charWidth(cursorChar) > charWidth) {
      // draw the cursor twice as wide
      offScreenGraphics.fillRect(cursorXOff, cursorYOff, 2 * charWidth, charHeight);
    } else {
      offScreenGraphics.fillRect(cursorXOff, cursorYOff, charWidth, charHeight);
    }

    debugPrint("<- VtDisplay.updateOffScreen");
  }

  private boolean isReverse(byte attr) {
    boolean returnVal = false;

    // Screen-wide reverse video and the per-cell reverse bit each toggle the result, so both
    // together cancel back to normal video.
    if (term.reverseVideoMode) {
      returnVal = !returnVal;
    }
    if ((attr & ATTR_REVERSE) != 0) {
      returnVal = !returnVal;
    }
    debugPrint("isReverse(" + (attr & 0x00ff) + ") returning " + returnVal);
    return returnVal;
  }

  private void setupGraphicsForFg(byte attr, byte fgColor, byte bgColor) {
    // When reversed, text takes the background index. Bold then adds 8 to select the bright entry,
    // which stays inside the 16-entry table only for indices 0–7.
    int offset = isReverse(attr) ? bgColor : fgColor;
    offset += (attr & ATTR_BOLD) != 0 ? 0x08 : 0x00;
    debugPrint("setupGraphicsForFg: offset=" + offset + " Color=" + colorTable[offset]);
    offScreenGraphics.setColor(colorTable[offset]);
  }

  private void setupGraphicsForBg(byte attr, byte fgColor, byte bgColor) {
    // No bold offset is applied, so backgrounds never use the bright half, even when reverse swaps
    // the foreground index in.
    byte offset = isReverse(attr) ? fgColor : bgColor;
    debugPrint("setupGraphicsForBg: offset=" + offset + " Color=" + colorTable[offset]);
    offScreenGraphics.setColor(colorTable[offset]);
  }

  private void drawBytes(char[] buf, int off, int len, int x, int y) {
    for (int i = off; i < off + len; i++) {
      // Characters below SP select a line-art drawer. y is the baseline, so adding the descent and
      // subtracting the height yields the cell's top edge, which the drawers take as their box
      // origin.
      if (buf[i] < SP) {
        graphicCharDrawerTable[buf[i]].draw(offScreenGraphics, x, y + charDescent - charHeight, charWidth, charHeight);
      } else {
        offScreenGraphics.drawChars(buf, i, 1, x, y);
      }
      x += charWidth;
      // A glyph wider than a cell also covers the next cell, so x advances by a second cell and
      // the next buffer entry is skipped. NUL counts as narrow.
      if (buf[i] != 0 && fontMetrics.charWidth(buf[i]) > charWidth) {
        // wide char
        x += charWidth;
        i++;
      }
    }
  }

  /**
   * Prints each char in the range as hex on its own line; for example, 'A' prints as 0x41.
   */
  public static void dumpChars(char[] buf, int off, int len) {
    for (int i = off; i < off + len; i++) {
      System.out.println("0x" + Integer.toHexString(buf[i]));
    }
  }

  /**
   * Reports the grid size computed by setFont rather than the component's bounds, so a layout that
   * uses getPreferredSize fits the canvas exactly to the grid.
   */
  public Dimension getSize() {
    return new Dimension(screenWidth, screenHeight);
  }

  public Dimension getPreferredSize() {
    return getSize();
  }

//////// MOUSE ADAPTER INTERFACE //////////////////////////////

  public void mousePressed(MouseEvent e)
  {
	// A press starts a new, empty selection at the cell corner at or above and left of the
	// pointer.
	m_SelectRectangle.setLocation (snapPointToGrid (e.getPoint()));
	m_SelectRectangle.setSize(0,0);
	repaint();
  }

  public void mouseDragged (MouseEvent e)
  {
	// Rectangle.add grows the selection to include the snapped point, so it only expands during a
	// drag, even if the pointer moves back.
	m_SelectRectangle.add (snapPointToGrid(e.getPoint()));
	repaint();
  }

  public void mouseReleased(MouseEvent e)
  {
	m_SelectRectangle.add (snapPointToGrid(e.getPoint()));
	repaint ();
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mouseMoved(MouseEvent e)
  {
  }

  public void mouseClicked (MouseEvent e)
  {
  }

  private Point snapPointToGrid (Point p)
  {
	// Rounds down to a cell corner: with charWidth 7, x=23 gives column 3 and snaps to 21.
	// Negative coordinates map to 0, and results are capped at the screen size.
	double x = p.getX();
	double y = p.getY();
	double snapx = 0;
	double snapy = 0;
	int grid_x = 0;
	int grid_y = 0;

	if (x > 0)
	{
	  // The cast applies to x before the division, so this integer division floors any
	  // non-negative value.
	  grid_x = (int) x / charWidth;
	}
	if (y > 0)
	{
	  grid_y = (int) y / charHeight;
	}

	snapx = grid_x * charWidth;
	snapy = grid_y * charHeight;

	if (snapx > screenWidth)
	{
	  snapx = screenWidth;
	}
	if (snapy > screenHeight)
	{
	  snapy = screenHeight;
	}

	return new Point ((int)snapx,(int)snapy);
  }


////////////////////////// DRAWING TABLE ////////////////////


  abstract class GraphicCharDrawer {

    /**
     * Draws one glyph in the current graphics color, inside the cell box whose top-left corner is
     * (x, y).
     */
    public abstract void draw(Graphics g, int x, int y, int width, int height);
  }

  class NullDrawer extends GraphicCharDrawer {
    public void draw(Graphics g, int x, int y, int width, int height) {
    }
  }

  class DiamondDrawer extends GraphicCharDrawer {
    int[] xpoints = new int[4];
    int[] ypoints = new int[4];

    /**
     * Fills a diamond whose corners touch the midpoints of the cell's four edges, reusing this
     * instance's point arrays on each call.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      xpoints[0] = x;
      xpoints[1] = xpoints[3] = x + width / 2;
      xpoints[2] = x + width;
      ypoints[0] = ypoints[2] = y + height / 2;
      ypoints[1] = y;
      ypoints[3] = y + height;
      g.fillPolygon(xpoints, ypoints, 4);
    }
  }

  class BottomRightCornerDrawer extends GraphicCharDrawer {
    /**
     * Joins a segment from the left edge to the center with one from the center up to the top
     * edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x, centerY, centerX, centerY);
      g.drawLine(centerX, centerY, centerX, y);
    }
  }

  class TopRightCornerDrawer extends GraphicCharDrawer {
    /**
     * Joins a segment from the left edge to the center with one from the center down to the bottom
     * edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x, centerY, centerX, centerY);
      g.drawLine(centerX, centerY, centerX, y + height);
    }
  }

  class TopLeftCornerDrawer extends GraphicCharDrawer {
    /**
     * Joins a segment from the right edge to the center with one from the center down to the
     * bottom edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x + width, centerY, centerX, centerY);
      g.drawLine(centerX, centerY, centerX, y + height);
    }
  }

  class BottomLeftCornerDrawer extends GraphicCharDrawer {
    /**
     * Joins a segment from the top edge to the center with one from the center to the right edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(centerX, y, centerX, centerY);
      g.drawLine(centerX, centerY, x + width, centerY);
    }
  }

  class CrossDrawer extends GraphicCharDrawer {
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x, centerY, x + width, centerY);
      g.drawLine(centerX, y, centerX, y + height);
    }
  }

  class HiLineDrawer extends GraphicCharDrawer {
    public void draw(Graphics g, int x, int y, int width, int height) {
      // Draws along the cell's top pixel row.
      g.drawLine(x, y, x + width, y);
    }
  }

  class MidLineDrawer extends GraphicCharDrawer {
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerY = y + height / 2;
      g.drawLine(x, centerY, x + width, centerY);
    }
  }

  class LeftTeeDrawer extends GraphicCharDrawer {
    /**
     * Draws a full vertical line with a branch from the center to the right edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(centerX, y, centerX, y + height);
      g.drawLine(centerX, centerY, x + width, centerY);
    }
  }

  class RightTeeDrawer extends GraphicCharDrawer {
    /**
     * Draws a full vertical line with a branch from the center to the left edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(centerX, y, centerX, y + height);
      g.drawLine(centerX, centerY, x, centerY);
    }
  }

  class DownTeeDrawer extends GraphicCharDrawer {
    /**
     * Draws a full horizontal line with a branch from the center up to the top edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x, centerY, x + width, centerY);
      g.drawLine(centerX, centerY, centerX, y);
    }
  }

  class TeeDrawer extends GraphicCharDrawer {
    /**
     * Draws a full horizontal line with a branch from the center down to the bottom edge.
     */
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      int centerY = y + height / 2;
      g.drawLine(x, centerY, x + width, centerY);
      g.drawLine(centerX, centerY, centerX, y + height);
    }
  }

  class VerticalLineDrawer extends GraphicCharDrawer {
    public void draw(Graphics g, int x, int y, int width, int height) {
      int centerX = x + width / 2;
      g.drawLine(centerX, y, centerX, y + height);
    }
  }

  /**
   * Returns the live rectangle rather than a copy, so a caller's changes show at the next repaint.
   */
  public Rectangle getSelectRectangle ()
  {
	return m_SelectRectangle;
  }

  /**
   * Cell height in pixels, as computed by setFont.
   */
  public int getCharHeight()
  {
	  return charHeight;
  }

  public int getCharWidth()
  {
	  return charWidth;
  }

  /**
   * Discards its argument, so the trace calls cost only the building of their strings.
   */
  private void debugPrint(String str) {
  }
}
