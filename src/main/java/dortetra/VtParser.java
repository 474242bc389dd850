/*
 * Interprets a VT100/VT102-style byte stream from the host and applies it to the terminal held in
 * term. processDataStream runs a byte-at-a-time state machine. It acts on C0 control bytes
 * immediately, walks ESC and CSI sequences through states into numeric parameters, and then
 * changes the cursor, modes, tab stops and screen arrays. Runs of printable bytes are gathered and
 * handed in one call to processText, which decodes them to chars and stores each with the current
 * attributes and colours, handling wrap, insert mode and double-width glyphs. Parser state, a
 * half-read escape sequence, SGR attributes, the ESC 7 save slot and undecoded multibyte leftovers
 * all live in fields, so a sequence split across two chunks carries on in the next call. Replies
 * to host queries go out through term.sendOutput.
 */
package dortetra;

import java.awt.FontMetrics;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;

/**
 * Parser is responsible for taking incoming data and applying it to the screen
 */
public class VtParser implements VtConstants {
	/**
	 * Terminal whose public fields this parser reads and writes directly: cursor position, size,
	 * scrolling region, modes, tab stops and the four parallel screen arrays indexed by
	 * cursorAddr().
	 */
	DorteTra term;

	// state
	int state = STATE_BASE;

	/**
	 * Current rendition, stamped onto every cell that processText or the CAN/SUB handler writes.
	 * It is changed by SGR ('m'), by ESC 8 and by reset().
	 */
	byte curAttrs = ATTR_NONE;
	byte curForeground = COLOR_WHITE;
	byte curBackground = COLOR_BLACK;

	// parsing
	boolean hasParms;
	/**
	 * Set from parmPos only when at least one digit was read. A sequence with no digits, such as
	 * "CSI ;H", leaves it at 0, so the loops in 'h', 'l' and 'm' see no parameters.
	 */
	int numParms;
	/**
	 * Index of the parameter currently receiving digits. Each ';' advances it, and reaching
	 * MAX_PARMS diverts the sequence to STATE_IGNORE, so it never indexes past parms.
	 */
	int parmPos;
	boolean isDecSpecific; // dec-specific modes
	/**
	 * Only the last intermediate byte of a sequence is kept. The 'q' final byte tests it.
	 */
	byte intermediateChar;
	/**
	 * Zeroed at the start of every CSI, so an omitted parameter reads as 0, which most handlers
	 * then treat as the default of 1.
	 */
	int parms[] = new int[MAX_PARMS];

	// save/restore
	byte savedAttrs;
	/**
	 * Filled by ESC 7 and read back by ESC 8. If ESC 8 arrives before any ESC 7, these hold Java's
	 * default zero and false values.
	 */
	byte savedForeground;
	byte savedBackground;
	int savedCursorRow;
	int savedCursorCol;
	boolean savedOriginMode;
	boolean savedAutoWrapMode;
	int savedCharset;
	int savedCharsetG0;
	int savedCharsetG1;

	// The process data stream now checks for groups of data to be passed
	// to the text processing routine in a single call. The three vars below
	// maintain the status and position of the current group buffered for
	// later processing.
	boolean readingText = false;
	/**
	 * Meaningful only while readingText is true. They index into the current dataStream argument,
	 * so a run is always flushed before processDataStream returns and never spans two calls.
	 */
	int textOffset = 0;
	int textLength = 0;

	// multibyte char handling
	CharsetDecoder decoder = null;
	/**
	 * Holds bytes of an incomplete multibyte character between processText calls. Between calls it
	 * is left in write mode, after compact(). cbuf receives the decoded chars and is cleared on
	 * each call.
	 */
	ByteBuffer bbuf = ByteBuffer.allocate(4096);
	CharBuffer cbuf = CharBuffer.allocate(4096);

	// State definitions
	final static int STATE_BASE       = 0x00;
	final static int STATE_ESC        = 0x01;
	final static int STATE_CSI_INIT   = 0x02;
	final static int STATE_CSI        = 0x03;
	final static int STATE_SET_CHARSET= 0x04;
	final static int STATE_DEFINE_G0  = 0x05;
	final static int STATE_DEFINE_G1  = 0x06;
	final static int STATE_ALIGN_TEST = 0x07;
	final static int STATE_IGNORE     = 0x08;
	final static int STATE_EXTRA      = 0x09;

	// other statics/limits
	final static int MAX_PARMS        = 16;

	// for debugging
	private static final char[] HEXDIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
		'd', 'e', 'f' };

	public VtParser(DorteTra term) {
		this.term = term;
	}

	/**
	 * Restores only the SGR rendition. The parse state, any partial sequence, the saved ESC 7 slot
	 * and the decoder leftovers are left as they are.
	 */
	public void reset() {
		curAttrs = ATTR_NONE;
		curForeground = COLOR_WHITE;
		curBackground = COLOR_BLACK;
	}

	/**
	 * Consumes dataLen bytes from the front of dataStream. The outer switch handles C0 controls in
	 * every state. All other bytes are routed by state, and the text run is flushed before any
	 * control byte acts so that text lands before the cursor moves. While readingText is true the
	 * state is always STATE_BASE, because the only way out of base is ESC, which flushes first.
	 */
	public void processDataStream(byte[] dataStream, int dataLen) {
		int pos;
		xtr_trace("-> processDataStream");
		dumpBytes(dataStream, 0, dataLen);
		try {
			for (pos = 0; pos < dataLen; pos++) {
				// In order to optimise data processing, this code now only
				// passes char data ranges in the buffer to processText() for
				// processing. If it encounters any control chars then processText()
				// is called immediately and the state variables below reset.
				if (readingText) {
					// The bytes listed here are exactly the ones the outer switch handles itself.
					// Flushing first keeps output order: for "ab\r", "ab" is written before CR
					// moves the cursor to column 0.
					switch (dataStream[pos]) {
						case 0:
						case BEL:
						case BS:
						case HT:
						case LF:
						case VT:
						case FF:
						case CR:
						case SO:
						case SI:
						case CAN:
						case SUB:
						case ESC:
							xtr_trace("hit a control character while readingText.. calling processText");
							processText(dataStream, textOffset, textLength);
							readingText = false;
					}
				}
				// The C0 cases below run regardless of state, so a CR or LF inside a CSI sequence
				// moves the cursor without ending the sequence. Negative (0x80..0xFF) bytes and
				// other control bytes fall to the default branch.
				switch (dataStream[pos]) {
					case 0: // Null, ignored as on a VT100: nothing printed, the cursor stays
						break;

					// BEL is caught here before the per-state switch, so this is where an OSC
					// string opened by ESC ] ends. Outside STATE_EXTRA it does nothing.
					case BEL: // Bell
						xtr_trace("XVTTPARF: read BEL");
						if (state == STATE_EXTRA)
							state = STATE_BASE;
						break;

					case BS: // Backspace (if cursor is not already at the left margin)
						xtr_trace("XVTTPARF: read BS");
						if (term.cursorCol > 0)
							term.cursorCol--;
						break;

					case HT: // Horizontal Tab
						xtr_trace("XVTTPARF: read HT, tabbing");
						// Moves to the next tab stop right of the cursor. With no stops ahead it
						// stops at the last column and never wraps.
						while (term.cursorCol < term.width - 1) {
							term.cursorCol++;
							if (term.tabstops[term.cursorCol])
								break;
						}
						break;

					// All three bytes act as line feed through term.lineFeed(). In newline mode
					// (CSI 20h) they also return the cursor to column 0.
					case LF: // Line Feed
					case VT: // Vertical Tab
					case FF: // Form Feed
						xtr_trace("XVTTPARF: read LF, VT or FF, line feeding");
						term.lineFeed();
						if (term.newLineMode)
							term.cursorCol = 0;
						break;

					case CR: // Carriage Return
						xtr_trace("XVTTPARF: read CR");
						term.cursorCol = 0;
						break;

					case SO: // Shift Out (switch to G1 charset in GL)
						xtr_trace("XVTTPARF: read SO");
						term.activeCharset = 1;
						break;

					case SI: // Shift In (switch to G0 charset in GL)
						xtr_trace("XVTTPARF: read SI");
						term.activeCharset = 0;
						break;

					// Outside an escape sequence these bytes are dropped. Inside one they abandon
					// the sequence and leave a SUB code in the cursor cell with the current
					// rendition.
					case CAN: // Cancel
					case SUB: // Substitute
						xtr_trace("XVTTPARF: read SUB/CAN");
						if (state != STATE_BASE) {
							xtr_trace("XVTTPARF: cancelling current escape sequence");
							term.screenBuffer[cursorAddr()] = SUB;
							term.screenAttrs[cursorAddr()] = curAttrs;
							term.screenForeground[cursorAddr()] = curForeground;
							term.screenBackground[cursorAddr()] = curBackground;
							state = STATE_BASE;
						}
						break;

					// ESC only starts a sequence from base state. An ESC arriving mid-sequence or
					// inside an OSC string is dropped and the current state continues.
					case ESC: // Escape
						if (state == STATE_BASE) {
							xtr_trace("XVTTPARF: read ESC, going to state ESC");
							state = STATE_ESC;
						} else
							xtr_trace("XVTTPARF: read ESC while state was not BASE.. ignoring");
						break;

					// Everything else is handled case-by-case (based on state)
					default:
						// Routes every non-control byte by the parser state. Bytes 0x01..0xFF that
						// are not handled above become text in base state.
						switch (state) {
							case STATE_BASE: // Base State
								// This block implements character group processing. Valid regular
								// characters from 0x01 to 0xff are recorded and processed in
								// batches rather than individually in order to speed up the drawing
								// of the screen
								if (readingText) {
									// Contiguous text bytes only lengthen the pending run; nothing
									// is drawn until a control byte or the end of the chunk
									// flushes it.
									textLength++;
									break;
								} else {
									// Starts a new run at this byte. The run is flushed when a
									// listed control byte arrives or when the chunk ends.
									readingText = true;
									textOffset = pos;
									textLength = 1;
									break;
								}

							// The byte after ESC. '[' starts a CSI. The bytes handled in the
							// switch below act at once or select a follow-up state. Anything else
							// is dropped and returns to base.
							case STATE_ESC: // ESC state
								if (dataStream[pos] == '[') {
									xtr_trace("XVTTPARF: read '[' going to state 2");
									state = STATE_CSI_INIT;
									break;
								}
								switch (dataStream[pos]) {
									case '=':
										xtr_trace("XVTTPARF: set application keypad mode");
										state = STATE_BASE;
										break;

									case '>':
										xtr_trace("XVTTPARF: set numeric keypad mode");
										state = STATE_BASE;
										break;

									case '(':
										state = STATE_DEFINE_G0;
										break;

									case ')':
										state = STATE_DEFINE_G1;
										break;

									// Snapshots the rendition, cursor, origin and wrap modes, and
									// the charset selection into the saved* fields. Only one slot
									// exists, so a second ESC 7 overwrites the first.
									case '7':
										xtr_trace("XVTTPARF: save state (ESC 7)");
										savedAttrs = curAttrs;
										savedForeground = curForeground;
										savedBackground = curBackground;
										savedCursorRow = term.cursorRow;
										savedCursorCol = term.cursorCol;
										savedOriginMode = term.userOriginMode;
										savedAutoWrapMode = term.autoWrap;
										savedCharset = term.activeCharset;
										savedCharsetG0 = term.charsetG0;
										savedCharsetG1 = term.charsetG1;
										state = STATE_BASE;
										break;

									case '8':
										xtr_trace("XVTTPARF: restore state (ESC 8)");
										curAttrs = savedAttrs;
										curForeground = savedForeground;
										curBackground = savedBackground;
										// The saved position is clamped into the current screen,
										// so a saved row or column beyond the current height or
										// width cannot put the cursor outside it.
										term.cursorRow = Math.max(0, Math.min(savedCursorRow, term.height - 1));
										term.cursorCol = Math.max(0, Math.min(savedCursorCol, term.width - 1));
										term.userOriginMode = savedOriginMode;
										term.autoWrap = savedAutoWrapMode;
										term.activeCharset = savedCharset;
										term.charsetG0 = savedCharsetG0;
										term.charsetG1 = savedCharsetG1;
										state = STATE_BASE;
										break;

									case 'D':
										xtr_trace("XVTTPARF: linefeed (ESC D)");
										term.lineFeed();
										state = STATE_BASE;
										break;

									case 'E':
										xtr_trace("XVTTPARF: newline (ESC E)");
										term.lineFeed();
										term.cursorCol = 0;
										state = STATE_BASE;
										break;

									case 'H':
										xtr_trace("XVTTPARF: set tabstop (ESC H)");
										term.tabstops[term.cursorCol] = true;
										state = STATE_BASE;
										break;

									// Moving up from the top line of the scrolling region, or from
									// above it, inserts a blank line at the region top instead,
									// scrolling the region down. Otherwise the cursor moves up one
									// row without scrolling.
									case 'M':
										xtr_trace("XVTTPARF: reverse linefeed (ESC M)");
										if (term.cursorRow <= term.scrollingRegionStart)
											term.insertLines(term.scrollingRegionStart, 1);
										else
											term.cursorRow--;
										state = STATE_BASE;
										break;

									// Answers with the same fixed reply bytes as the CSI 'c'
									// query.
									case 'Z': // DEC vt100 Identify
										byte[] response = {0x1b, 0x5b, 0x3f, 0x36, 0x63};
										xtr_trace("XVTTPARF: sending client identification (ESC Z)");
										term.sendOutput(response, 0, response.length);
										state = STATE_BASE;
										break;

									// The following bytes are swallowed by STATE_EXTRA until the
									// outer BEL case returns the parser to base.
									case ']': // OSC, absorbed until BEL
										state = STATE_EXTRA;
										break;

									case 'c':
										xtr_trace("XVTTPARF: Reset (ESC c)");
										term.reset();
										state = STATE_BASE;
										break;

									// The next byte is read in STATE_ALIGN_TEST, where only '8'
									// acts.
									case '#':
										state = STATE_ALIGN_TEST;
										break;

									// The next byte is consumed in STATE_SET_CHARSET and otherwise
									// ignored.
									case '%':
										state = STATE_SET_CHARSET;
										break;

									default:
										xtr_trace("XVTTPARF: unsupported escape sequence: " + dataStream[pos]);
										state = STATE_BASE;
										break;
								}
								break;

							// Runs on the first byte after '['. It clears all per-sequence fields,
							// then checks whether that byte is a private marker.
							case STATE_CSI_INIT: // Control Sequence Init
								hasParms = false;
								numParms = 0;
								parmPos = 0;
								for (int i = 0; i < parms.length; i++)
									parms[i] = 0;
								isDecSpecific = false;
								intermediateChar = 0x00;

								switch (dataStream[pos]) {
									case '?':
										xtr_trace("XVTTPARF: it's dec specific");
										isDecSpecific = true;
										state = STATE_CSI;
										break;

									case '<':
									case '>':
									case '=':
										xtr_trace("XVTTPARF: read an undefined private mode specifier.. skipping");
										state = STATE_IGNORE;
										break;

									default: // fall through to next state
										state = STATE_CSI;
										// Steps back one byte so that the loop's pos++ hands this
										// same byte to STATE_CSI. For "ESC [ 5 A" the '5' is seen
										// twice: once here and once as the first digit.
										pos--;
										break;
								}
								break;

							case STATE_CSI: // Control Sequence
								// Digits accumulate decimally into the current parameter: "12"
								// gives 1, then 1*10+2 = 12. Bytes that are not a digit, ';', an
								// intermediate or a final byte (for example a late '?') are
								// skipped, and the sequence stays open.
								if ((dataStream[pos] >= '0') && (dataStream[pos] <= '9')) {
									hasParms = true;
									// The guard stops overflow. Once a value exceeds
									// (Integer.MAX_VALUE-9)/10 = 214748363, further digits are
									// ignored. For example, 214748363 followed by '9' gives
									// 2147483639, and any later digit is dropped.
									if (parms[parmPos] <= (Integer.MAX_VALUE - 9) / 10)
										parms[parmPos] = parms[parmPos] * 10 + (dataStream[pos]-'0');
								}
								else if (dataStream[pos] == ';') {
									// Moves to the next parameter. parms[parmPos] was already
									// zeroed at CSI start, so an empty field between two
									// semicolons stays 0.
									parmPos++;
									if (parmPos == MAX_PARMS) {
										xtr_trace("XVTTPARF: ERROR: too many parameters specified in escape sequence.. skipping this control sequence");
										state = STATE_IGNORE;
									}
								}
								else if (IS_INTERMEDIATE_CHAR(dataStream[pos])) {
									xtr_trace("XVTTPARF: found an intermediate char: " + dataStream[pos]);
									// Intermediate bytes (0x20..0x2F) do not end the sequence.
									// Only the most recent one is remembered.
									intermediateChar = dataStream[pos];
								}
								else if (IS_FINAL_CHAR(dataStream[pos])) {
									// Example: "CSI 3;7r" ends with parmPos 1, so numParms becomes
									// 2.
									if (hasParms) {
										numParms = parmPos + 1;
										xtr_trace("XVTTPARF: read " + numParms + " parms");
										for (int i = 0; i < numParms; i++)
											xtr_trace("XVTTPARF: parms[" + i + "]=" + parms[i]);
									}

									// Dispatches on the final byte. Every case falls through to
									// state = STATE_BASE below, including the early breaks in 'H',
									// 'J', 'K' and 'c'.
									switch (dataStream[pos]) {
										case '@': // Insert Chars
										{
											int numChars = parms[0] != 0 ? parms[0] : 1;
											xtr_trace("XVTTPARF: Insert Chars: " + numChars);

											// how many bytes will the move impact?
											int count = term.width - term.cursorCol - numChars;
											// Insert Chars example: width 80, column 75, n=3 gives
											// count 2. The two cells at columns 75..76 move to
											// 78..79, and 75..77 are cleared. With n=10, count is
											// -5, so columns 75..79 are simply cleared.
											if (count > 0) {
												term.moveBufferData(cursorAddr(), cursorAddr() + numChars, count);
												// clear the newly created gap
												term.clearBufferData(cursorAddr(), numChars);
											} else {
												count = term.width - term.cursorCol;
												term.clearBufferData(cursorAddr(), count);
											}
										}
										break;

										case 'A': // Cursor Up
											xtr_trace("XVTTPARF: Cursor Up: " + parms[0]);
											// Moves up but never above the scrolling region's top
											// row. With hasParms set, the parsed value is used
											// as-is.
											term.cursorRow -= hasParms ? parms[0] : 1;
											if (term.cursorRow < term.scrollingRegionStart)
												term.cursorRow = term.scrollingRegionStart;
											break;

										case 'B':
										case 'e':
											xtr_trace("XVTTPARF: Cursor Down: " + parms[0]);
											// The step is capped at the screen height before
											// adding, so a huge parameter cannot overflow
											// cursorRow. The result is then clamped to the
											// region's bottom row. For example, rows 0..23, row
											// 20, "CSI 9B" gives 29, which is clamped to 23.
											term.cursorRow += Math.min(parms[0] != 0 ? parms[0] : 1, term.height);
											if (term.cursorRow > term.scrollingRegionStop)
												term.cursorRow = term.scrollingRegionStop;
											break;

										case 'C':
										case 'a':
											xtr_trace("XVTTPARF: Cursor Forward: " + parms[0]);
											// Capped at width before adding, then clamped to the
											// last column. For example, width 80, column 70, "CSI
											// 20C" gives 90, which is clamped to 79.
											term.cursorCol += Math.min(parms[0] != 0 ? parms[0] : 1, term.width);
											if (term.cursorCol >= term.width)
												term.cursorCol = term.width - 1;
											break;

										case 'D':
											xtr_trace("XVTTPARF: Cursor Backward: " + parms[0]);
											// Moves left by the parameter or 1 and stops at column
											// 0.
											term.cursorCol -= parms[0] != 0 ? parms[0] : 1;
											if (term.cursorCol < 0)
												term.cursorCol = 0;
											break;

										case 'E':
											xtr_trace("XVTTPARF: Cursor Down " + parms[0] + " and to Column 1");
											term.cursorRow += Math.min(parms[0] != 0 ? parms[0] : 1, term.height);
											if (term.cursorRow > term.scrollingRegionStop)
												term.cursorRow = term.scrollingRegionStop;
											term.cursorCol = 0;
											break;

										case 'F':
											xtr_trace("XVTTPARF: Cursor Up " + parms[0] + " and to Column 1");
											term.cursorRow -= parms[0] != 0 ? parms[0] : 1;
											if (term.cursorRow < term.scrollingRegionStart)
												term.cursorRow = term.scrollingRegionStart;
											term.cursorCol = 0;
											break;

										case 'G':
										case '`':
											xtr_trace("XVTTPARF: Set Cursor Column: " + parms[0]);
											// Column parameters are 1-based. A parameter of 0 or
											// none means column 1 (index 0), and anything past the
											// right edge lands on the last column.
											term.cursorCol = parms[0] > 0 ? parms[0] - 1 : 0;
											if (term.cursorCol >= term.width)
												term.cursorCol = term.width - 1;
											break;

										case 'H':
										case 'f': // Set Cursor Position (parms specified or not)
										{
											int p0, p1;
											// Parameters are 1-based row;column. A column outside
											// 0..width-1 rejects the whole sequence and leaves the
											// cursor where it was.
											if (hasParms) {
												p0 = parms[0] - 1;
												p1 = parms[1] - 1;

												xtr_trace("XVTTPARF: Set Cursor Position: " + parms[0] + "," + parms[1]);

												// cursor cannot be on the side border
												if (p1 < 0 || p1 >= term.width) {
													xtr_trace("XVTTPARF: invalid col parm for set cursor position");
													break;
												}

												if (term.userOriginMode) {
													// In origin mode the row counts from the region top.
													// For example, region 5..20, "CSI 3;10H" gives row
													// 7, column 9. A row below the region is rejected.
													if ((p0 + term.scrollingRegionStart) < term.scrollingRegionStart
															|| (p0 + term.scrollingRegionStart) > term.scrollingRegionStop) {
														xtr_trace("XVTTPARF: invalid row parm for set cursor position");
														break;
													}
													term.cursorRow = p0 + term.scrollingRegionStart;
													term.cursorCol = p1;
												} else {
													// Without origin mode the row must fit the whole
													// screen, 0..height-1, or the sequence is ignored.
													if (p0 < 0 || p0 >= term.height) {
														xtr_trace("XVTTPARF: invalid row parm for set cursor position");
														break;
													}
													term.cursorRow = p0;
													term.cursorCol = p1;
												}
											} else {
												xtr_trace("XVTTPARF: Set Cursor Position: no parms: 1, 1");
												// With no parameters the cursor homes to the region
												// top in origin mode, or to the top-left cell
												// otherwise.
												if (term.userOriginMode) {
													term.cursorRow = term.scrollingRegionStart;
													term.cursorCol = 0;
												} else {
													term.cursorRow = 0;
													term.cursorCol = 0;
												}
											}
											break;
										}

										case 'J': // Clear Screen
										{
											int count;
											xtr_trace("XVTTPARF: Erase in Display");

											// dec-specific (selective) erase is not supported
											if (isDecSpecific)
												break;

											// Counts are in cells of the flat screen arrays. Mode
											// 0 clears from the cursor cell to the last cell, mode
											// 1 clears cell 0 through the cursor cell inclusive,
											// and mode 2 clears every cell.
											switch (parms[0]) {
												case 0:
													// For example, width 80 by 24 rows (1920 cells),
													// cursor at row 1 column 0, address 80: 1840 cells
													// are cleared.
													count = term.screenBuffer.length - cursorAddr();
													xtr_trace("XVTTPARF: erase to end of screen: bytes=" + count);
													term.clearBufferData(cursorAddr(), count);
													break;

												case 1:
													count = cursorAddr() + 1;
													xtr_trace("XVTTPARF: erase from beginning of screen: bytes=" + count);
													term.clearBufferData(0, count);
													break;

												case 2:
													count = term.screenBuffer.length;
													xtr_trace("XVTTPARF: erase complete screen: bytes=" + count);
													term.clearBufferData(0, count);
													break;

												default:
													xtr_trace("XVTTPARF: unsupported erase type: " + parms[0]);
													break;
											}
											break;
										}

										case 'K':
										{
											int count;

											xtr_trace("XVTTPARF: Erase in Line");

											// dec-specific (selective) erase is not supported
											if (isDecSpecific)
												break;

											// Same three modes as 'J', restricted to the cursor's
											// row: the row starts at cursorRow*width and spans
											// width cells.
											switch (parms[0]) {
												// to end of line
												case 0:
													count = term.width - term.cursorCol;
													xtr_trace("XVTTPARF: erase to end of line: bytes=" + count);
													term.clearBufferData(cursorAddr(), count);
													break;

												// to beginning of line
												case 1:
													// Mode 1 includes the cursor cell itself. At column
													// 9 it clears 10 cells.
													count = term.cursorCol + 1;
													xtr_trace("XVTTPARF: erase from beginning of line: bytes=" + count);
													term.clearBufferData(term.cursorRow * term.width, count);
													break;

												// complete line
												case 2:
													count = term.width;
													xtr_trace("XVTTPARF: erase complete line: bytes=" + count);
													term.clearBufferData(term.cursorRow * term.width, count);
													break;

												default:
													xtr_trace("XVTTPARF: unsupported erase type: " + parms[0]);
													break;
											}
											break;
										}

										case 'L': // Insert Line(s)
										{
											xtr_trace("XVTTPARF: Insert Line: " + parms[0]);
											// Inserts at the cursor row. The count defaults to 1
											// and is capped at the height before term.insertLines
											// is called.
											int numLines = Math.min(parms[0] != 0 ? parms[0] : 1, term.height);

											term.insertLines(term.cursorRow, numLines);

											// cursor goes to the beginning of the line
											term.cursorCol = 0;
											break;
										}

										case 'M': // Delete Line(s)
										{
											xtr_trace("XVTTPARF: Delete Line: " + parms[0]);
											// Same defaulting and cap as Insert Line. The lines
											// are removed at the cursor row by term.deleteLines.
											int numLines = Math.min(parms[0] != 0 ? parms[0] : 1, term.height);
											term.deleteLines(term.cursorRow, numLines);

											// cursor goes to the beginning of the line
											term.cursorCol = 0;
											break;
										}

										case 'P': // Delete Chars
										{
											int numChars = parms[0] != 0 ? parms[0] : 1;
											xtr_trace("XVTTPARF: Delete Chars: " + numChars);

											// how many bytes will the move impact?
											int count = term.width - (term.cursorCol + numChars);
											// Delete Chars example: width 80, column 10, n=5 gives
											// count 65. Cells 15..79 shift left to 10..74, then
											// 75..79 are cleared. When n reaches the edge, count
											// is 0 or less, and the cursor column to the end of
											// the line is just cleared.
											if (count > 0) {
												// move chars from the right of the curor to cursor
												term.moveBufferData(cursorAddr() + numChars, cursorAddr(), count);
												// clear the newly character line to the far right
												term.clearBufferData((term.cursorRow * term.width) + (term.width - numChars), numChars);
											} else {
												count = term.width - term.cursorCol;
												term.clearBufferData(cursorAddr(), count);
											}
										}
										break;

										case 'X': // Erase Characters
										{
											int numChars = parms[0] != 0 ? parms[0] : 1;
											xtr_trace("XVTTPARF: Erase Chars: " + numChars);
											xtr_trace("XVTTPARF: Erasing from row=" + term.cursorRow + " col=" + term.cursorCol);

											// how many bytes will we clear?
											int count = (numChars < (term.width - term.cursorCol)) ? numChars : term.width - term.cursorCol;
											// Clears n cells from the cursor without shifting
											// anything, clamped at the line end. For example,
											// width 80, column 78, n=5 clears 2 cells.
											term.clearBufferData(cursorAddr(), count);
										}
										break;

										case 'c': // DA - Send Device Attributes.. we'll send back that we're a VT102
										{
											// not sure if we're supposed to do anything for dec-specific "?c"
											if (isDecSpecific) {
												xtr_trace("XVTTPARF: ignoring cursor size command");
												break;
											}

											// Fixed reply bytes, sent unchanged whatever parameter
											// was given.
											byte[] response = {0x1b, 0x5b, 0x3f, 0x36, 0x63};
											xtr_trace("XVTTPARF: sending response to terminal query");
											term.sendOutput(response, 0, response.length);
											break;
										}

										case 'd': // Reposition Current Line
											xtr_trace("XVTTPARF: Set cursor row: " + parms[0]);
											// Row parameter is 1-based, then clamped into the
											// scrolling region. The row is absolute, not relative
											// to the region, even in origin mode.
											term.cursorRow = parms[0] > 0 ? parms[0] - 1 : 0;
											if (term.cursorRow < term.scrollingRegionStart)
												term.cursorRow = term.scrollingRegionStart;
											if (term.cursorRow > term.scrollingRegionStop)
												term.cursorRow = term.scrollingRegionStop;
											break;

										case 'g': // Clear Tab(s)
											xtr_trace("XVTTPARF: Clear tab stop");
											// No parameter or 0 clears the stop at the cursor
											// column, and 3 clears every stop. Other values change
											// nothing.
											if (numParms > 0) {
												if (parms[0] == 0)
													term.tabstops[term.cursorCol] = false;
												else if (parms[0] == 3)
													for (int i = 0; i < term.width; i++)
														term.tabstops[i] = false;
												else
													xtr_trace("XVTTPARF: unrecognized parm for clear tab stop: " + parms[0]);
											} else {
												term.tabstops[term.cursorCol] = false;
											}
											break;

										case 'h': // ANSI/DEC Mode
											if (isDecSpecific) {
												// Each listed parameter is applied in order, for
												// example "CSI ?7;25h" turns on wrap and shows the
												// cursor. With no parameters numParms is 0 and
												// nothing changes.
												for (int i = 0; i < numParms; i++) {
													switch (parms[i]) {
														case 1: // cursor key application mode
															xtr_trace("XVTTPARF: setting cursor key mode on");
															term.outputHandler.cursorKeyMode = true;
															break;

														// Clears the screen, homes the cursor and resets the
														// scrolling region to the full height. term.width is
														// not changed here.
														case 3: // 132 Column
															xtr_trace("XVTTPARF: setting 132 column mode");
															term.clearBufferData(0, term.screenBuffer.length);
															term.cursorRow = term.cursorCol = 0;
															term.scrollingRegionStart = 0;
															term.scrollingRegionStop = term.height - 1;
															break;

														case 4: // smooth scroll
															xtr_trace("XVTTPARF: setting smooth scroll mode.. unsupported");
															break;

														case 5: // Reverse mode
															xtr_trace("XVTTPARF: setting reverse video on");
															term.reverseVideoMode = true;
															break;

														// Turning origin mode on homes the cursor to the
														// region top.
														case 6: // Origin mode
															xtr_trace("XVTTPARF: setting user origin on");
															term.userOriginMode = true;
															term.cursorRow = term.scrollingRegionStart;
															term.cursorCol = 0;
															break;

														case 7: // autoWrap on
															xtr_trace("XVTTPARF: setting auto wrap on");
															term.autoWrap = true;
															break;

														case 8: // key autorepeat on
															xtr_trace("XVTTPARF: setting auto repeat on");
															term.autoRepeat = true;
															break;

														case 25:
															xtr_trace("XVTTPARF: setting cursor visible");
															term.cursorVisible = true;
															break;

														default:
															xtr_trace("XVTTPARF: unsupported mode: " + parms[i]);
															break;
													}
												}
											} else {
												// Without '?' the same numbers mean different modes:
												// 3, 4 and 20 select control-char display, insert
												// and newline mode.
												for (int i = 0; i < numParms; i++) {
													switch (parms[i]) {
														case 3: // display control characters
															xtr_trace("XVTTPARF: setting display control chars mode");
															term.displayControlCharsMode = true;
															break;

														case 4: // Insert Mode on
															xtr_trace("XVTTPARF: setting insert mode");
															term.insertMode = true;
															break;

														case 20: // Newline mode on
															xtr_trace("XVTTPARF: setting new line/line feed mode");
															term.newLineMode = true;
															break;

														default:
															xtr_trace("XVTTPARF: unsupported mode: " + parms[i]);
															break;
													}
												}
											}
											break;

										case 'l': // ANSI/DEC Mode
											if (isDecSpecific) {
												// Mirror of the 'h' branch. Each parameter turns its
												// mode off.
												for (int i = 0; i < numParms; i++) {
													switch (parms[i]) {
														case 1: // cursor key normal mode
															xtr_trace("XVTTPARF: unsetting cursor key mode");
															term.outputHandler.cursorKeyMode = false;
															break;

														// Same clear, home and region reset as the
														// 132-column case. The width is left untouched here
														// too.
														case 3: // 80 Column
															xtr_trace("XVTTPARF: setting 80 column mode");
															term.clearBufferData(0, term.screenBuffer.length);
															term.cursorRow = term.cursorCol = 0;
															term.scrollingRegionStart = 0;
															term.scrollingRegionStop = term.height - 1;
															break;

														case 4: // jump scroll
															xtr_trace("XVTTPARF: setting jump scroll mode.. unsupported");
															break;

														case 5: // Normal mode
															xtr_trace("XVTTPARF: setting reverse video off");
															term.reverseVideoMode = false;
															break;

														case 6: // unset user origin mode
															xtr_trace("XVTTPARF: setting user origin off");
															// Unlike setting origin mode, clearing it leaves the
															// cursor where it is.
															term.userOriginMode = false;
															break;

														case 7: // autoWrap off
															xtr_trace("XVTTPARF: setting auto wrap off");
															term.autoWrap = false;
															break;

														case 8: // key autorepeat off
															xtr_trace("XVTTPARF: setting auto repeat off");
															term.autoRepeat = false;
															break;

														case 25:
															xtr_trace("XVTTPARF: setting cursor invisible");
															term.cursorVisible = false;
															break;

														default:
															xtr_trace("XVTTPARF: unsupported mode: " + parms[i]);
															break;
													}
												}
											} else {
												for (int i = 0; i < numParms; i++) {
													switch (parms[i]) {
														case 3: // don't display control characters
															xtr_trace("XVTTPARF: unsetting display ctrl chars mode");
															term.displayControlCharsMode = false;
															break;

														case 4: // turn insert mode off
															xtr_trace("XVTTPARF: unsetting replace mode");
															term.insertMode = false;
															break;

														case 20: // newline mode off
															xtr_trace("XVTTPARF: unsetting line feed mode");
															term.newLineMode = false;
															break;

														default:
															xtr_trace("XVTTPARF: unsupported mode: " + parms[i]);
															break;
													}
												}
											}
											break;

										case 'm':
											if (isDecSpecific)
												xtr_trace("XVTTPARF: set mouse cursor unsupported");
											else {
												xtr_trace("XVTTPARF: Set Graphic Rendition");

												// A bare "CSI m" has numParms 0 and acts like SGR 0.
												if (numParms == 0) {
													curAttrs = ATTR_NONE;
													curForeground = COLOR_WHITE;
													curBackground = COLOR_BLACK;
												}
												// Parameters apply left to right, so "CSI 0;1;31m"
												// resets, then sets bold, then sets a red
												// foreground. A later 0 would undo the earlier ones.
												for (int i = 0; i < numParms; i++) {
													switch (parms[i]) {
														// clear all attribs
														case 0:
															curAttrs = ATTR_NONE;
															curForeground = COLOR_WHITE;
															curBackground = COLOR_BLACK;
															break;

														// bold
														case 1:
															curAttrs |= ATTR_BOLD;
															break;

														// bold off
														case 22:
															curAttrs &= ~ATTR_BOLD;
															break;

														// underline
														case 4:
															curAttrs |= ATTR_UNDERSCORE;
															break;

														// underline off
														case 24:
															curAttrs &= ~ATTR_UNDERSCORE;
															break;

														// blink
														case 5:
															curAttrs |= ATTR_BLINK;
															break;

														// blink off
														case 25:
															curAttrs &= ~ATTR_BLINK;
															break;

														// reverse video
														case 7:
															curAttrs |= ATTR_REVERSE;
															break;

														// reverse video off
														case 27:
															curAttrs &= ~ATTR_REVERSE;
															break;

														// Foreground color
														case 30:
															curForeground = COLOR_BLACK;
															break;

														case 31:
															curForeground = COLOR_RED;
															break;

														case 32:
															curForeground = COLOR_GREEN;
															break;

														case 33:
															curForeground = COLOR_BROWN;
															break;

														case 34:
															curForeground = COLOR_BLUE;
															break;

														case 35:
															curForeground = COLOR_MAGENTA;
															break;

														case 36:
															curForeground = COLOR_CYAN;
															break;

														case 37:
															curForeground = COLOR_WHITE;
															break;

														// Use underscore on, default foreground color
														case 38:
															// In this parser, 38 and 39 also change the
															// underscore attribute as well as restoring the
															// white foreground.
															curAttrs |= ATTR_UNDERSCORE;
															curForeground = COLOR_WHITE;
															break;

														// underscore off, default foreground color
														case 39:
															curAttrs &= ~ATTR_UNDERSCORE;
															curForeground = COLOR_WHITE;
															break;

														// Background color
														case 40:
															curBackground = COLOR_BLACK;
															break;

														case 41:
															curBackground = COLOR_RED;
															break;

														case 42:
															curBackground = COLOR_GREEN;
															break;

														case 43:
															curBackground = COLOR_BROWN;
															break;

														case 44:
															curBackground = COLOR_BLUE;
															break;

														case 45:
															curBackground = COLOR_MAGENTA;
															break;

														case 46:
															curBackground = COLOR_CYAN;
															break;

														case 47:
															curBackground = COLOR_WHITE;
															break;

														// default background color
														case 49:
															curBackground = COLOR_BLACK;
															break;

														// reset all attributes
														case 10:
														case 11:
														case 12:
															curAttrs = ATTR_NONE;
															curForeground = COLOR_WHITE;
															curBackground = COLOR_BLACK;
															break;

														default:
															xtr_trace("XVTTPARF: unsupported attribute type: " + parms[i]);
															break;
													}
												}
											}
											break;

										case 'n':
										{
											// Only status (5) and cursor position (6) produce a
											// reply. Any other parameter is ignored.
											switch (parms[0]) {
												case 5:
													byte[] response = {0x1b, 0x5b, 0x30, 0x6e};
													xtr_trace("XVTTPARF: sending device status");
													term.sendOutput(response, 0, response.length);
													break;

												// Report cursor position: escape seq is ESC[row;colR,
												// for cursor in upper left, terminal will respond with ESC[1;1R
												case 6:
													// Reports 1-based coordinates from the stored
													// cursor, not adjusted for origin mode. For example,
													// row 4 column 0 gives ESC[5;1R.
													String seq = "\u001b[" + (term.cursorRow + 1) + ";" + (term.cursorCol + 1) + "R";
													xtr_trace("XVTTPARF: reporting cursor position: '" + seq + "'");
													// String.getBytes() uses the platform default
													// charset. The report contains only ESC, digits and
													// ASCII punctuation.
													byte[] bytes = seq.getBytes();
													term.sendOutput(bytes, 0, bytes.length);
													break;

												default:
													break;
											}
											break;
										}

										// 0x22 is the intermediate byte '"', recorded in the CSI
										// state before 'q' arrives.
										case 'q':
											// CSI " q (select character attributes) is ignored
											if (intermediateChar == 0x22)
												xtr_trace("XVTTPARF: set char attributes.. ignoring");
											else
												xtr_trace("XVTTPARF: invalid control sequence ending with 'q'");
											break;

										case 'r': // Setup Scroll Region
											xtr_trace("XVTTPARF: set top/bottom scrolling region margins: top=" + parms[0] + "; bottom" + parms[1]);
											// A missing, zero, out-of-range or inverted pair
											// resets the region to the full screen, as with a bare
											// "CSI r". Otherwise, "CSI 5;20r" gives rows 4..19.
											if ((parms[0] <= 0) || (parms[0] > term.height) || (parms[1] <= 0)
													|| (parms[1] > term.height) || (parms[0] >= parms[1])) {
												term.scrollingRegionStart = 0;
												term.scrollingRegionStop = term.height - 1;
											} else {
												term.scrollingRegionStart = parms[0] - 1;
												term.scrollingRegionStop = parms[1] - 1;
											}
											// Every accepted or reset region homes the cursor to
											// the region's top row, column 0.
											term.cursorRow = term.scrollingRegionStart;
											term.cursorCol = 0;
											break;

										default:
											xtr_trace("XVTTPARF: unsupported function: " + dataStream[pos]);
											break;
									}
									// Back to base after any final byte, handled or not. Bytes
									// that are not final keep the parser in STATE_CSI.
									state = STATE_BASE;
								} else
									xtr_trace("XVTTPARF: unexpected char found in control sequence.. skipping");
								break;

							// Consumes the single byte after "ESC %" and returns to base with no
							// other effect.
							case STATE_SET_CHARSET:
								xtr_trace("XVTTPARF: set charset: " + dataStream[pos]);
								state = STATE_BASE;
								break;

							case STATE_DEFINE_G0: // Define G0 Character Set
								xtr_trace("XVTTPARF: defining G0 charset: " + dataStream[pos]);
								// The byte after "ESC (" chooses G0. Only '0' selects line
								// drawing; 'B', 'K' and 'U' all select no mapping, and an unknown
								// byte leaves G0 as it was.
								switch (dataStream[pos]) {
									case '0': // VT100 Special Chars & Line Drawing
										// CHARSET_GRAPHIC selects the line-drawing mapping in
										// processText, and CHARSET_DEFAULT means no mapping.
										term.charsetG0 = CHARSET_GRAPHIC;
										break;

									case 'B': // USASCII
										term.charsetG0 = CHARSET_DEFAULT;
										break;

									case 'K': // German
										term.charsetG0 = CHARSET_DEFAULT;
										break;

									case 'U':
										term.charsetG0 = CHARSET_DEFAULT;
										break;

									default:
										xtr_trace("XVTTPARF: unsupported code in G0 charset definition");
										break;
								}
								state = STATE_BASE;
								break;

							case STATE_DEFINE_G1: // Define G1 Character Set
								xtr_trace("XVTTPARF: defining G1 charset: " + dataStream[pos]);
								// Same mapping as G0, applied to G1, which SO makes active.
								switch (dataStream[pos]) {
									case '0': // VT100 Special Chars & Line Drawing
										term.charsetG1 = CHARSET_GRAPHIC;
										break;

									case 'B': // USASCII
										term.charsetG1 = CHARSET_DEFAULT;
										break;

									case 'K': // German
										term.charsetG1 = CHARSET_DEFAULT;
										break;

									case 'U':
										term.charsetG1 = CHARSET_DEFAULT;
										break;

									default:
										xtr_trace("XVTTPARF: unsupported code in G1 charset definition");
										break;
								}
								state = STATE_BASE;
								break;

							case STATE_ALIGN_TEST:
								// ESC # 8 fills every cell with the test character using the
								// default rendition, ignoring curAttrs. Any other byte after '#'
								// is just consumed.
								if (dataStream[pos] == 0x38) // DEC Screen Alignment Test (ESC#8), all 'E'
								{
									xtr_trace("XVTTPARF: performing screen alignment test");
									for (int i = 0; i < term.screenBuffer.length; i++) {
										term.screenBuffer[i] = 0x45;
										term.screenAttrs[i] = ATTR_NONE;
										term.screenForeground[i] = COLOR_WHITE;
										term.screenBackground[i] = COLOR_BLACK;
									}
								} else
									xtr_trace("XVTTPARF: line attributes: " + dataStream[pos]
										+ " - not supported");
								state = STATE_BASE;
								break;

							// Swallows the rest of an unsupported or over-long CSI until a final
							// byte (0x40..0x7E) ends it.
							case STATE_IGNORE: // Ignore functions
								if (IS_FINAL_CHAR(dataStream[pos]))
									state = STATE_BASE;
								break;

							// Every non-control byte is swallowed while in this state. The
							// terminating BEL never arrives here because the outer BEL case
							// handles it first.
							case STATE_EXTRA:
								if (dataStream[pos] == BEL) {
									xtr_trace("XVTTPARF: read BEL leaving STATE_EXTRA");
									state = STATE_BASE;
									break;
								// if it's not BEL, just read the byte which will absorb everything
								// until we read a BEL
								} else
									xtr_trace("XVTTPARF: read in STATE_EXTRA: " + (char)dataStream[pos]);
								break;
						}
						break;
				}
			}

			// Handle any group text processing that hasn't been applied yet
			if (readingText) {
				// Flushes a run still open when the chunk ends, because textOffset indexes into
				// this dataStream and would be stale on the next call.
				processText(dataStream, textOffset, textLength);
				readingText = false;
			}
		} catch (Exception e) {
			// An exception abandons the rest of this chunk, but state and parms keep whatever
			// values they had, so parsing resumes from there on the next call.
			e.printStackTrace();
			// The rest of the chunk is dropped, so no run of it may stay pending for the next one.
			readingText = false;
		}
		xtr_trace("<- processDataStream");
	}

	/**
	 * Turns bytes [offset, offset+length) of dataStream into chars, either through the stateful
	 * decoder or through term.characterEncoding. It then writes each char at the cursor with
	 * curAttrs and the current colours, advancing the cursor. It is called only from
	 * processDataStream, with runs that contain no handled control bytes.
	 */
	private void processText(byte[] dataStream, int offset, int length) {
		xtr_trace("-> processText(buf, " + offset + ", " + length + ")");

		// Measured once per run. Glyph widths from these metrics decide which characters take two
		// cells.
		FontMetrics fontMetrics = term.display.getFontMetrics(term.display.getFont());

		String str;
		char[] charArray = null;
		// This path is used only when a decoder has been assigned. Otherwise every run is decoded
		// independently below.
		if (decoder != null) {
			// With a decoder, trailing bytes of an incomplete multibyte character stay in bbuf
			// after compact() and are prefixed to the next run. A run bigger than bbuf's free
			// space gets bigger buffers that keep those bytes.
			if (bbuf.remaining() < length) {
				// flip() then put() copies the pending leftover bytes into the new buffer. For
				// example, 2 leftover bytes with capacity 4096 and a 5000-byte run give a new
				// 5002-byte buffer holding the 2 bytes, ready for the run.
				bbuf.flip();
				bbuf = ByteBuffer.allocate(bbuf.remaining() + length).put(bbuf);
				// cbuf is reallocated to the same capacity as bbuf.
				cbuf = CharBuffer.allocate(bbuf.capacity());
			}
			bbuf.put(dataStream, offset, length);
			bbuf.flip();

			cbuf.clear();
			// endOfInput is false, so a multibyte character cut at the end of the run is left
			// undecoded in bbuf rather than reported as malformed.
			decoder.decode(bbuf, cbuf, false);
			cbuf.flip();

			// compact() moves any undecoded tail to the front and leaves bbuf in write mode for
			// the next call's put.
			bbuf.compact();
			str = cbuf.toString();

			xtr_trace("str='" + str + "'");
			charArray = str.toCharArray();
		}
		// single byte char decoding.. can we just append data?
		else {
			// Without a decoder, each run is decoded on its own, so a multibyte character split
			// across two runs is decoded as two separate fragments.
			try {
				str = new String(dataStream, offset, length, term.characterEncoding);
				xtr_trace("str='" + str + "'");
				charArray = str.toCharArray();
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
				// If term.characterEncoding is not supported, the platform default charset is used
				// and the error is printed.
				charArray = new String(dataStream, offset, length).toCharArray();
			}
		}

		int scrollingRegionStop;

		for (int i = 0; i < charArray.length; i++) {
			char c = charArray[i];

			// setup scrolling
			if (term.userOriginMode) {
				// The wrap below scrolls at the region bottom only in origin mode; otherwise it
				// scrolls at the last screen row.
				scrollingRegionStop = term.scrollingRegionStop;
			} else {
				scrollingRegionStop = term.height - 1;
			}

			// autoWrap and char/line insertion dec modes
			boolean charBeyondCharWidth = fontMetrics.charWidth(c) > term.display.charWidth;

			// Wrapping is deferred. Writing the last column leaves cursorCol equal to width, and
			// only the next char wraps. A double-width char also wraps when just one column is
			// left. For example, width 80: a char at column 79 leaves the cursor at column 80, and
			// the following char goes to column 0 of the next row.
			if (term.cursorCol >= term.width
					|| (charBeyondCharWidth && term.cursorCol >= term.width - 1)) {
				if (term.autoWrap) {
					// At the scroll bottom, lineFeed() scrolls and keeps the cursor row. Elsewhere
					// the cursor moves down one row.
					term.cursorCol = 0;
					// At the bottom the wrap scrolls as a line feed does, keeping the line in
					// scrollback.
					if (term.cursorRow == scrollingRegionStop)
						term.lineFeed();
					else
						term.cursorRow++;
				} else
					term.cursorCol = term.width - (charBeyondCharWidth ? 2 : 1); // overwrite last col
			}

			// insert mode, after any deferred wrap has moved the cursor onto the line
			if (term.insertMode) {
				// TODO: We MUST make a more efficient way of shifting/copying the arrays down!!!
				int rbound = term.width - term.cursorCol - 1;
				// Shifts cells from the cursor up to the second-to-last column right by one,
				// dropping the last cell. For example, width 80, column 10 gives rbound 69: cells
				// 10..78 move to 11..79. The cursor cell is then overwritten below.
				term.moveBufferData(cursorAddr(), cursorAddr() + 1, rbound);
			}

			// TODO: implement G2 and G3 sets
			if (
				(((term.activeCharset == 0 && term.charsetG0 == CHARSET_GRAPHIC)
					|| (term.activeCharset == 1 && term.charsetG1 == CHARSET_GRAPHIC)) && c >= 0x5F && c <= 0x7E)
			) {
				// With the graphic set active, 0x5F..0x7E shift down by 0x5F into 0x00..0x1F. For
				// example, 'q' (0x71) becomes 0x12.
				c -= 0x5F;
			}

			xtr_trace("XVTTPARF: entering char: " + c);
			// All four parallel arrays are written at the same address, so the char and its
			// rendition stay together.
			term.screenBuffer[cursorAddr()] = c;
			term.screenAttrs[cursorAddr()] = curAttrs;
			term.screenForeground[cursorAddr()] = curForeground;
			term.screenBackground[cursorAddr()] = curBackground;
			// May leave cursorCol equal to width. The wrap check above handles that on the next
			// char.
			term.cursorCol++;

			// A double-width glyph also claims the next cell, stored as 0 with the same rendition.
			// The wrap check guaranteed that this cell is on the same row.
			if (charBeyondCharWidth) {
				term.screenBuffer[cursorAddr()] = 0;
				term.screenAttrs[cursorAddr()] = curAttrs;
				term.screenForeground[cursorAddr()] = curForeground;
				term.screenBackground[cursorAddr()] = curBackground;
				term.cursorCol++;
			}
		}
	}

	/**
	 * Row-major index into the screen arrays. For example, width 80, row 2, column 5 gives 165.
	 * When cursorCol equals width after the last column, it points at the next row's first cell.
	 */
	private final int cursorAddr() {
		return (term.cursorRow * term.width) + term.cursorCol;
	}

	/**
	 * The byte is masked to 0..255 first, so negative bytes compare as high values and fail the
	 * test. Intermediates are 0x20..0x2F, such as space or '"'.
	 */
	private final static boolean IS_INTERMEDIATE_CHAR(byte c) {
		int _c = c & 0xff;
		if ((_c >= 0x20) && (_c <= 0x2f))
			return true;

		return false;
	}

	/**
	 * Final bytes are 0x40..0x7E ('@' through '~'). They end a CSI sequence and select its
	 * handler.
	 */
	private final static boolean IS_FINAL_CHAR(byte c) {
		int _c = c & 0xff;
		if ((_c >= 0x40) && (_c <= 0x7e))
			return true;

		return false;
	}

	/**
	 * Logging/debugging routines
	 */
	private final static void xtr_trace(String s) {
	}

	/**
	 * Dumps the whole buffer. Like every trace in this class, the text goes to xtr_trace, whose
	 * body is empty, so nothing is printed. The hex string is still built on each call.
	 */
	public static void dumpBytes(byte buf[]) {
		dumpBytes(buf, 0, buf.length);
	}

	/**
	 * Formats with one-byte groups, 16 bytes per line and an ASCII column.
	 */
	public static void dumpBytes(byte buf[], int ofs, int len) {
		xtr_trace(toHex(buf, ofs, len, 1, 16, true));
	}

	/**
	 * A null buffer is given length 0, so the result is an empty string.
	 */
	public static String toHex(byte buf[], int space, int width, boolean ascii) {
		return toHex(buf, 0, buf == null ? 0 : buf.length, space, width, ascii);
	}

	/**
	 * Builds a hex dump of len bytes starting at ofs. A space goes after every 'space' bytes, a
	 * newline after every 'width' bytes, and when ascii is set each line ends with a four-space
	 * gap and its printable characters.
	 */
	public static String toHex(byte buf[], int ofs, int len,
	int space, int width, boolean ascii) {
		StringBuffer hex = new StringBuffer();
		// Collects the ASCII column for the current line. It is appended to hex whenever a line
		// ends.
		StringBuffer lhex = new StringBuffer("    ");
		if (buf != null) {
			for (int i = 0; i < len; i++) {
				// On a line break the finished line's ASCII column is appended before the newline,
				// so it sits to the right of that line's hex.
				if (width > 0 && i > 0 && i % width == 0) {
					if (ascii) {
						hex.append(lhex.toString());
					}
					lhex.setLength(0);
					lhex.append("    ");
					hex.append('\n');
				} else if (space > 0 && i > 0 && i % space == 0) {
					hex.append(' ');
				}
				byte b = buf[i+ofs];
				// The shift sign-extends negative bytes, but the 0xF mask keeps only the high
				// nibble. For example, 0xA5 prints as "a5".
				hex.append(HEXDIGITS[b>>4 & 0xf]);
				hex.append(HEXDIGITS[b & 0xf]);
				if (ascii) {
					// Control characters show as '.', and other bytes are cast to char as-is.
					if (Character.isISOControl((char)b)) {
						lhex.append('.');
					} else {
						lhex.append((char)b);
					}
				}
			}
			if (ascii && len > 0) {
				if (width > 0) {
					// Pads a short last line so its ASCII column lines up with full lines. For
					// example, width 16, space 1, len 20: sp = 16-3-1 = 12, padding = 24+12 = 36.
					// The 11 characters of hex on that line plus 36 spaces equal the 47 characters
					// of a full line.
					int sp = width - (len-1)%width - 1;
					int padding = 2*sp;
					if (space > 0) {
						padding += sp/space;
					}
					for (int i = 0; i < padding; i++) {
						hex.append(' ');
					}
				}
				hex.append(lhex.toString());
			}
		}
		return hex.toString();
	}
}
