package dortetra;

import java.awt.Component;
import java.awt.Rectangle;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Class that deals with terminal commands and processing.
 * This class controls most of the active attributes.
 */

public class DorteTra implements VtConstants
{

	/**
	 * Cells are stored row-major, width*height entries, indexed as row*width+col. The attribute
	 * and color arrays run parallel to this one and must be moved together with it.
	 */
	char[] screenBuffer; 
	byte[] screenAttrs; 
	byte[] screenForeground; 
	byte[] screenBackground; 
	/**
	 * Holds scrollbackScreens full screens, newest line last. For an 80x24 screen with 50 screens
	 * that is 96000 cells.
	 */
	char[] scrollbackBuffer; 
	byte[] scrollbackAttrs; 
	byte[] scrollbackForeground; 
	byte[] scrollbackBackground; 
	/**
	 * 0 shows the live screen. N shows the view N screens back, at offset length - N*screen size.
	 */
	int scrollbackLevel;
	int scrollbackScreens;
	
	int width;
	int height;

	int cursorCol;
	int cursorRow;

	boolean[] tabstops;
	
	boolean insertMode = false;
	boolean newLineMode = false;
	boolean cursorVisible = true;
	boolean reverseVideoMode = false;
	boolean displayControlCharsMode = false;
	boolean userOriginMode = false;	
	boolean autoWrap = true;
	boolean autoRepeat = true;

	int activeCharset;
	int charsetG0;
	int charsetG1;
	
	int scrollingRegionStart;
	int scrollingRegionStop;

	String characterEncoding;

	VtParser parser;
	VtDisplay display;

	VtOutputHandler outputHandler;

	/**
	 * Contstructor of VT100 term. This sets the initial dimensions, creates a new
	 * parser and instantiates a new VTDisplay object.
	 */
	public DorteTra( int w, int h, VtOutputHandler oh)
	{
		width = w;
		height = h;
		outputHandler = oh;
		
		// Allocated once at the construction width. No code here resizes it.
		tabstops = new boolean[w];
		initTabStops();

		screenBuffer = new char[w*h];
		screenAttrs = new byte[screenBuffer.length];
		screenForeground = new byte[screenBuffer.length];
		screenBackground = new byte[screenBuffer.length];
		// Must be set before the scrollback arrays, since their sizes depend on it.
		scrollbackScreens = 50;
		scrollbackBuffer = new char[screenBuffer.length*scrollbackScreens];
		scrollbackAttrs = new byte[scrollbackBuffer.length];
		scrollbackForeground = new byte[scrollbackBuffer.length];
		scrollbackBackground = new byte[scrollbackBuffer.length];
		scrollbackLevel = 0;

		scrollingRegionStart = 0;
		scrollingRegionStop = h - 1;

		parser = new VtParser(this);
		// The display is given this terminal, so the buffers above must already exist.
		display = new VtDisplay(this);

		characterEncoding = "UTF-8";

		try 
		{
			Charset c = Charset.forName(characterEncoding);
			parser.decoder = c.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		catch (Exception ex)
		{
			xtr_trace(ex);
		}
	}

	public Component getDisplay()
	{
		return display;
	}

	/**
	 * Data stream from the terminal is appended to the parser and repaint is called
	 * to show this data.
	 */
	public void parseIncomingData(byte[] incomingdata, int len)
	{
		xtr_trace("XVTTERMF: -> parseIncomingData: len=" + len);

		parser.processDataStream(incomingdata, len);

		// Many updates in a row ask for only one repaint until the display clears repaintPending.
		if (display.repaintPending == false)
		{
			display.repaintPending = true;
			display.repaint();
		}

		xtr_trace("XVTTERMF: <- parseIncomingData: len=" + len);
	}

	/**
	 * Resets the terminal, setting corresponding variables such as cursorRow to 0 and 
	 * deleting any data stored in the buffers.
	 */
	public void reset()
	{
		clearBufferData(0, screenBuffer.length);
		cursorRow = 0;
		cursorCol = 0;
		scrollingRegionStart = 0;
		scrollingRegionStop = height - 1;
		initTabStops();

		charsetG0 = CHARSET_DEFAULT;
		charsetG1 = CHARSET_DEFAULT;
		activeCharset = 0;
		
		insertMode = false;
		newLineMode = false;
		cursorVisible = true;
		reverseVideoMode = false;
		userOriginMode = false;
		// After a reset autoWrap and autoRepeat are false, although a new terminal starts with
		// both true.
		autoWrap = false;
		autoRepeat = false;

		parser.reset();
	}
	
	void initTabStops()
	{
		for (int i=0; i<tabstops.length; i++)
		{
			// A tab stop is set at every 8th column starting at column 0: 0, 8, 16 and so on.
			tabstops[i] = (i % 8 == 0);
 		}
	}


	/**
	 * Processes a Line Feed command, performs the appropriate action.
	 */
	void lineFeed()
	{
		// A line feed on or below the bottom of the scrolling region scrolls the region up instead
		// of moving the cursor.
		if (cursorRow >= scrollingRegionStop)
		{
			// A line is saved to scrollback only when the region covers the whole screen.
			// Scrolling inside a partial region drops the top line.
			if (scrollingRegionStart == 0 && scrollingRegionStop == height - 1)
			{
				// Moves all of scrollback up one line, dropping the oldest, then copies the top
				// screen row into the freed last line.
				moveScrollback(width, 0, scrollbackBuffer.length - width);
				copyScreenToScrollback(0, scrollbackBuffer.length - width, width);
			}
			deleteLines(scrollingRegionStart, 1);
		}
		else
		{
			cursorRow++;
		}
	}


	/**
	 * Clears the data stored in the buffers (screenBuffer, attribute and colour buffers).
	 * @param offset - The position at which to start clearing the data.
	 * @param len - The amount of space from the offset in which to clear the data.
	 */
	void clearBufferData(int offset, int len)
	{
   		for (int i = offset; i < offset + len; i++)
		{
    			screenBuffer[i] = 0;
    			screenAttrs[i] = ATTR_NONE;
    			screenForeground[i] = COLOR_WHITE;
    			// Cleared cells take the parser's current background color, so erasing fills with
    			// that color.
    			screenBackground[i] = parser.curBackground;
    		}
	}


	/**
	 * Copies an array of characters located in the screenBuffer from the offset to the destination 
	 * and stores the characters with their attributes into the other buffers at the new location.
	 */
	void moveBufferData(int offset, int destination, int len)
	{
		System.arraycopy(screenBuffer, offset, screenBuffer, destination, len);
		System.arraycopy(screenAttrs, offset, screenAttrs, destination, len);
		System.arraycopy(screenForeground, offset, screenForeground, destination, len);
		System.arraycopy(screenBackground, offset, screenBackground, destination, len);	}

	/**
	 * Copies the buffer data in the scrollbackBuffer.
	 */
	void moveScrollback(int offset, int destination, int len)
	{
		System.arraycopy(scrollbackBuffer, offset, scrollbackBuffer, destination, len);
		System.arraycopy(scrollbackAttrs, offset, scrollbackAttrs, destination, len);
		System.arraycopy(scrollbackForeground, offset, scrollbackForeground, destination, len);
		System.arraycopy(scrollbackBackground, offset, scrollbackBackground, destination, len);
	}


	/**
	 * Copies screenBuffer (including Attributes) data to the scrollbackbuffer.
	 */
	void copyScreenToScrollback(int offset, int destination, int len)
	{
		System.arraycopy(screenBuffer, offset, scrollbackBuffer, destination, len);
		System.arraycopy(screenAttrs, offset, scrollbackAttrs, destination, len);
		System.arraycopy(screenForeground, offset, scrollbackForeground, destination, len);
		System.arraycopy(screenBackground, offset, scrollbackBackground, destination, len);
	}

 
	/**
	 * Deletes the given number of rows at the given row, moving the rest of the scrolling
	 * region up and clearing the freed rows at its bottom.
	 */
	void deleteLines(int atrow, int numrows)
	{
		// The whole deleted range must lie inside the scrolling region. Otherwise an exception is
		// thrown.
		if (atrow < scrollingRegionStart || atrow + numrows - 1 > scrollingRegionStop)
			throw new IllegalArgumentException("deleteLines parameters are not within scrollingRegion: row=" + atrow + "; num=" + numrows + "; scrollingRegionStart=" + scrollingRegionStart + "; scrollingRegionStop=" + scrollingRegionStop + ";");

		// m is the number of cells below the deleted rows, up to the end of the region. Example:
		// region 0..23, atrow 5, numrows 2, width 80 gives (23-7+1)*80 = 1360.
		int m = ((scrollingRegionStop - (atrow + numrows) + 1) * width);

		if (m > 0)
		{
			moveBufferData((atrow + numrows) * width, (atrow) * width, m);
			m = (numrows * width);
			clearBufferData((scrollingRegionStop + 1 - numrows) * width, m);
		}
		else
		{
			m = ((scrollingRegionStop + 1 - atrow) * width);
			clearBufferData(atrow * width, m);
		}
	}

 
	/**
	 * Inserts the given number rows at the given row location down to the bottom of the screen.(Scrolling region)
	 */
	void insertLines(int atrow, int numrows)
	{
		if (atrow < scrollingRegionStart || atrow + numrows - 1 > scrollingRegionStop)
			throw new IllegalArgumentException("insertLines parameters are not within scrollingRegion: row=" + atrow + "; num=" + numrows + "; scrollingRegionStart=" + scrollingRegionStart + "; scrollingRegionStop=" + scrollingRegionStop + ";");

		// m is the number of cells that stay in the region after shifting down. Rows pushed past
		// the region stop are lost.
		int m = ((scrollingRegionStop + 1 - atrow - numrows) * width);
		if (m > 0)
		{
			// arraycopy handles overlapping ranges correctly, so shifting down inside the same
			// array is correct.
			moveBufferData(atrow * width, (atrow + numrows) * width, m);
			m = (numrows * width);
			clearBufferData(atrow * width, m);
		}
		else
		{
			m = ((scrollingRegionStop + 1 - atrow) * width);
			clearBufferData(atrow * width, m);
		}
	}

	/**
	 * Returns if VT100 graphics character set is active
	 */
	boolean isGraphicCharsetActive()
	{
		// CHARSET_GRAPHIC in the active G set (G0 or G1) means the graphics set is in use.
		if ( ( (activeCharset == 0) && (charsetG0 == CHARSET_GRAPHIC) ) || ( (activeCharset == 1) && (charsetG1 == CHARSET_GRAPHIC) ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Set terminal character encoding
	 */
	void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;

		try 
		{
			Charset c = Charset.forName(characterEncoding);
			// Malformed or unmappable input becomes replacement characters instead of failing. An
			// unknown name leaves the old decoder in place while still storing the new name.
			parser.decoder = c.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		catch (Exception ex)
		{
			xtr_trace(ex);
		}
	}

	/**
	 * Get terminal character encoding
	 */
	String getCharacterEncoding()
	{ 
		return characterEncoding;
	}

	/**
	 * Get contents of terminal
	 */
	String getTerminalContents()
	{
		char[] buff;
		int offset = 0;

		if (scrollbackLevel == 0)
		{
			buff = screenBuffer;
		}
		else
		{
			buff = scrollbackBuffer;
			// Reads from the start of the screen shown at the current scrollback level.
			offset = scrollbackBuffer.length - scrollbackLevel*screenBuffer.length;
		}

		Rectangle r = display.getSelectRectangle();
		// With an empty selection, the whole screen is copied.
		if (r.getHeight() <= 0 || r.getWidth() <= 0)
		{
			r.setLocation(0, 0);
			r.setSize(width * display.getCharWidth(), height * display.getCharHeight());
		}

		int row1 = (int) r.getY()/display.getCharHeight();
		// Rows and columns are turned from pixels into cells and capped at the screen size. The
		// end values are exclusive.
		int row2 = (int) (r.getY()+r.getHeight())/display.getCharHeight();
		if (row2 > height) { row2 = height; }

		int col1 = (int) r.getX()/display.getCharWidth();
		int col2 = (int) (r.getX()+r.getWidth())/display.getCharWidth();
		if (col2 > width) { col2 = width; }

		StringBuffer outst = new StringBuffer(screenBuffer.length);
		
		for (int row = row1; row < row2; row++)
		{
			int start = offset+(row*width)+col1;
			String instring = new String(buff, start, col2-col1);
			// Empty cells are stored as 0 and come out as spaces.
			String outstring = instring.replace((char)0,' '); 
			xtr_trace("getTerminalContents: " + outstring);
			outst.append(outstring);
			outst.append("\n");
		}
	
		return outst.toString();
	}	

	/*
	 * Method that is used to send output to external process
	 * through the output handler.
	 */
	void sendOutput(byte[] output, int offset, int byteCount)
	{
		outputHandler.sendOutput(output, offset, byteCount);
	}


	/*
	 * Trace hook; does nothing.
	 */
	private final void xtr_trace( Object obj )
	{
	}

	/*
	 * Prints the screen buffer to standard output.
	 */
	public void dumpScreenBuffer()
	{
		for (int i=0; i<height; i++)
		{
			for (int j=0; j<width; j++)
			{
				System.out.print(screenBuffer[(i*width)+j]);
				System.out.print(" ");
			}
			System.out.print("\n");
		}
	}

}
