/*
 * Tests the terminal emulation with no network and no window shown: an 80 by 25 DorteTra is fed
 * ISO-8859-1 bytes through parseIncomingData, and each test reads back the cursor, the screen
 * text, attribute and colour arrays, the scrollback buffer or parser state. Replies meant for the
 * host are collected in replies. Fields are zero-based while escape sequences use one-based
 * positions, so ESC [5;10H lands on row 4, column 9.
 */
package dortetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The VT100/VT102 rules of DorteTra and VtParser, the cursor drawing and the debug dumps. */
public class TerminalTest implements VtConstants {
	ByteArrayOutputStream replies = new ByteArrayOutputStream();
	DorteTra term = new DorteTra(80, 25, new VtOutputHandler() {
		public void sendOutput(byte[] buffer, int offset, int length) {
			replies.write(buffer, offset, length);
		}
	});

	/**
	 * ISO-8859-1 turns each char below 256 into exactly one byte, so the octal escapes reach the
	 * parser as those bytes.
	 */
	void feed(String data) {
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		term.parseIncomingData(bytes, bytes.length);
	}

	String row(int r) {
		return Daemon.row(term, r);
	}

	void assertCursor(int row, int col) {
		assertEquals("row", row, term.cursorRow);
		assertEquals("col", col, term.cursorCol);
	}

	int cell(int row, int col) {
		return row * term.width + col;
	}

	@Test
	public void cursorMovesTakeDefaultsAndStayOnScreen() {
		feed("\033[5;10H");
		assertCursor(4, 9);
		feed("\033[A");
		assertCursor(3, 9);
		feed("\033[2B\033[C");
		assertCursor(5, 10);
		// Back 3 gives column 7; moving right by 200 then stops at the last column, 79.
		feed("\033[3D\033[200C");
		assertCursor(5, 79);
		// CHA with no parameter goes to column 0, HPA to column 4, and HPR 2 gives 6.
		feed("\033[G\033[5`\033[2a");
		assertCursor(5, 6);
		// VPA 7 gives row 6, and VPR with its default of 1 gives row 7.
		feed("\033[7d\033[e");
		assertCursor(7, 6);
		feed("\033[2E");
		assertCursor(9, 0);
		feed("\033[3;3H\033[F");
		assertCursor(1, 0);
		// The test expects an out-of-range position to leave the cursor where it was rather than
		// clamp it.
		feed("\033[99;99H");
		assertCursor(1, 0);
		feed("\033[40B\033[5f");
		assertCursor(24, 0);
		feed("\033[f");
		assertCursor(0, 0);
	}

	@Test
	public void textWrapsOnlyWhenTheNextCharacterArrives() {
		// Eighty characters leave the cursor at column 80, one past the last, without wrapping;
		// the y wraps it to row 1.
		feed("x".repeat(80));
		assertCursor(0, 80);
		feed("y");
		assertEquals("y", row(1));
		// With autowrap off, the 81st z overwrites the last column and row 3 stays empty.
		feed("\033[?7l\033[3;1H" + "z".repeat(81));
		assertEquals("z".repeat(80), row(2));
		assertEquals("", row(3));
	}

	@Test
	public void controlCharactersMoveTheCursor() {
		// BS, then VT and FF, which move down one row and keep the column as LF does.
		feed("ab\bc\r\nd\013e\014f");
		assertEquals("ac", row(0));
		assertEquals("d", row(1));
		assertEquals(" e", row(2));
		assertEquals("  f", row(3));
		// In newline mode LF also returns to column 0.
		feed("\033[20h\ng");
		assertEquals("g", row(4));
	}

	@Test
	public void tabMovesToTheNextStopRightOfTheCursor() {
		// Stops fall every 8 columns, strictly right of the cursor, so at column 8 a tab goes to
		// 16; from column 78 both tabs stop at the last column.
		feed("\tx\r\nabcdefgh\tx\r\n\033[78C\t\ty");
		assertEquals("        x", row(0));
		assertEquals("abcdefgh        x", row(1));
		assertEquals(79, row(2).indexOf('y'));
	}

	@Test
	public void tabStopsAreSetAndCleared() {
		// ESC H sets a stop at column 4, ESC [g clears it, so y falls at 8; ESC [3g clears all
		// stops, so a tab goes to 79.
		feed("\033[5G\033H\r\tx\033[5G\033[g\r\ty\r\n\033[3g\tz");
		assertEquals("    x   y", row(0));
		assertEquals(79, row(1).indexOf('z'));
	}

	@Test
	public void nulPrintsNothingAndKeepsTheCursor() {
		feed("a\0\0b\033[K\0\0\0c");
		assertEquals("abc", row(0));
		assertCursor(0, 3);
	}

	@Test
	public void eraseClearsScreenLineAndCharacters() {
		feed("\033#8");
		assertEquals("E".repeat(80), row(24));
		// EL to the end from column 5, EL to the start through column 5, whole-line EL, ECH 3 at
		// column 2, and ECH with its default count of 1.
		feed("\033[3;6H\033[K\033[4;6H\033[1K\033[5;1H\033[2K\033[6;3H\033[3X\033[7;3H\033[X");
		assertEquals("EEEEE", row(2));
		assertEquals("      " + "E".repeat(74), row(3));
		assertEquals("", row(4));
		assertEquals("EE   " + "E".repeat(75), row(5));
		assertEquals("EE " + "E".repeat(77), row(6));
		// Cells cleared by ED take the red background; ED 1 clears through the cursor, so row 1
		// loses columns 0 and 1.
		feed("\033[41m\033[12;4H\033[J\033[2;2H\033[1J");
		assertEquals("EEE", row(11));
		assertEquals("", row(12));
		assertEquals(COLOR_RED, term.screenBackground[cell(20, 0)]);
		assertEquals("", row(0));
		assertEquals("  " + "E".repeat(78), row(1));
		feed("\033[2J");
		assertEquals("", row(9));
	}

	@Test
	public void insertAndDeleteCharactersAndLines() {
		// ICH 2 at column 1 inserts two blanks; DCH 3 then removes both blanks and b.
		feed("abcdef\033[1;2H\033[2@");
		assertEquals("a  bcdef", row(0));
		feed("\033[3P");
		assertEquals("acdef", row(0));
		// IL at row 1 pushes rows 1 to 3 down, and the test expects it to move the cursor to
		// column 0.
		feed("\033[2;1H2\r\n3\r\n4\033[2;3H\033[L");
		assertEquals("", row(1));
		assertEquals("4", row(4));
		assertCursor(1, 0);
		feed("\033[2M");
		assertEquals("3", row(1));
		assertEquals("4", row(2));
	}

	@Test
	public void scrollingRegionAndOriginMode() {
		// The region covers rows 4 to 9, and the test expects the cursor at its top.
		feed("\033[5;10r");
		assertCursor(4, 0);
		// LF on the bottom margin scrolls only the region, moving bottom from row 9 to row 8.
		feed("top\033[10;1Hbottom\n");
		assertEquals("bottom", row(8));
		assertEquals("", row(9));
		feed("\033[5;1H\033M");
		assertEquals("", row(4));
		assertEquals("bottom", row(9));
		// IND and NEL on the bottom margin each scroll the region up, moving bottom from 9 to 7.
		feed("\033[10;1H\033D\033E");
		assertEquals("bottom", row(7));
		assertCursor(9, 0);
		// In origin mode positions count from the region's top, so 2;3 gives (5,2), and 20;1 lies
		// outside the region and is ignored.
		feed("\033[?6h");
		assertCursor(4, 0);
		feed("\033[2;3H");
		assertCursor(5, 2);
		feed("\033[20;1H");
		assertCursor(5, 2);
		feed("\033[?6l\033[r");
		assertCursor(0, 0);
		assertEquals(24, term.scrollingRegionStop);
	}

	String lastScrollbackLine() {
		return new String(term.scrollbackBuffer, term.scrollbackBuffer.length - term.width, term.width).replace('\0', ' ').trim();
	}

	@Test
	public void linesLeavingTheFullScreenGoToScrollback() {
		// The 24 LFs after CR LF carry the cursor one row past the bottom, so first scrolls off.
		feed("first\r\n" + "\n".repeat(24));
		assertEquals("first", lastScrollbackLine());
		// Scrolling inside a partial region adds nothing to scrollback.
		feed("\033[1;10r\033[10;1Hregion\n");
		assertEquals("first", lastScrollbackLine());
		// 2000 w's fill the screen with a wrap pending; x wraps, scrolls the top row into
		// scrollback and lands on row 24.
		feed("\033[r\033[H" + "w".repeat(80 * 25) + "x");
		assertEquals("w".repeat(80), lastScrollbackLine());
		assertEquals("x", row(24));
	}

	@Test
	public void cursorStateIsSavedAndRestored() {
		// DECSC and DECRC save and restore the position, attributes, colour and G0 charset
		// together.
		feed("\033[3;4H\033[1;32m\033(0\0337\033[H\033[m\033(B\0338");
		assertCursor(2, 3);
		assertEquals(ATTR_BOLD, term.parser.curAttrs);
		assertEquals(COLOR_GREEN, term.parser.curForeground);
		assertEquals(CHARSET_GRAPHIC, term.charsetG0);
	}

	@Test
	public void graphicRenditionSetsAndClearsAttributes() {
		// SGR 22, 24, 25, 27, 39 and 49 each undo one setting; 38 is expected to turn on
		// underscore; D keeps the cyan background.
		feed("\033[1;4;5;7;33;44mA\033[22;24;25;27;39;49mB\033[38mC\033[7;46mD\033[mE");
		assertEquals(ATTR_BOLD | ATTR_UNDERSCORE | ATTR_BLINK | ATTR_REVERSE, term.screenAttrs[0]);
		assertEquals(COLOR_BROWN, term.screenForeground[0]);
		assertEquals(COLOR_BLUE, term.screenBackground[0]);
		assertEquals(ATTR_NONE, term.screenAttrs[1]);
		assertEquals(COLOR_WHITE, term.screenForeground[1]);
		assertEquals(COLOR_BLACK, term.screenBackground[1]);
		assertEquals(ATTR_UNDERSCORE, term.screenAttrs[2]);
		assertEquals(COLOR_CYAN, term.screenBackground[3]);
		assertEquals(ATTR_NONE, term.screenAttrs[4]);
		assertEquals(COLOR_BLACK, term.screenBackground[4]);
	}

	@Test
	public void lineDrawingSetThroughG0AndG1() {
		// ESC ( 0 selects line drawing in G0, ESC ( B selects ASCII again, ESC ) 0 puts line
		// drawing in G1, SO shifts to G1 and SI back.
		feed("\033(0lqk\033(Bq\033)0\016x\017x");
		assertEquals(0x0d, term.screenBuffer[0]);
		assertEquals(0x12, term.screenBuffer[1]);
		assertEquals(0x0c, term.screenBuffer[2]);
		assertEquals('q', term.screenBuffer[3]);
		assertEquals(0x19, term.screenBuffer[4]);
		assertEquals('x', term.screenBuffer[5]);
	}

	@Test
	public void modesAndReset() {
		// Insert mode pushes abc right of X; ESC [?5h turns on reverse video.
		feed("abc\r\033[4hX\033[4l\033[?5h");
		assertEquals("Xabc", row(0));
		assertTrue(term.reverseVideoMode);
		// RIS clears the screen and resets the modes and the scrolling region.
		feed("\033[2;5r\033[20h\033[3;3H\033c");
		assertEquals("", row(0));
		assertCursor(0, 0);
		assertFalse(term.reverseVideoMode || term.newLineMode);
		assertEquals(24, term.scrollingRegionStop);
	}

	@Test
	public void oscIsSwallowedUpToBel() {
		feed("\033]0;a title\007ok");
		assertEquals("ok", row(0));
	}

	@Test
	public void sequencesAndCharactersSplitAcrossReadsComplete() {
		// A CSI sequence and a UTF-8 character each split across reads still complete, giving é at
		// row 9, column 4.
		feed("\033[1");
		feed("0;5H\303");
		feed("\251");
		assertEquals("    \u00e9", row(9));
		assertCursor(9, 5);
		term.setCharacterEncoding("ISO-8859-5");
		feed("\266");
		assertEquals('\u0416', term.screenBuffer[cell(9, 5)]);
		// An unknown charset name leaves the previous encoding, so byte 0xB6 still decodes as
		// U+0416.
		term.setCharacterEncoding("no-such-charset");
		feed("\266");
		assertEquals('\u0416', term.screenBuffer[cell(9, 6)]);
	}

	@Test
	public void aFullReadOfTextAfterASplitCharacterIsDrawnWithLaterOutput() {
		feed("\303");
		// é and 4095 a's make 4096 characters, 51 full rows and 16 over, so the bottom row holds
		// 16 a's with b after them.
		feed("\251" + "a".repeat(4095));
		feed("b");
		assertEquals("a".repeat(16) + "b", row(24));
	}

	@Test
	public void cancelEndsASequence() {
		// CAN ends the sequence and leaves SUB in cell 0 without moving the cursor, since the
		// following 5 overwrites it.
		feed("\033[5\030");
		assertEquals(SUB, term.screenBuffer[0]);
		feed("5");
		assertEquals("5", row(0));
	}

	@Test
	public void cursorAfterTheLastColumnIsDrawnOnIt() {
		VtDisplay display = term.display;
		BufferedImage image = new BufferedImage(display.screenWidth, display.screenHeight, BufferedImage.TYPE_INT_RGB);
		// Drawing goes into a plain image, so no window has to be shown.
		display.offScreenImage = image;
		display.offScreenGraphics = image.getGraphics();
		feed("\033[25;1H" + " ".repeat(80));
		assertCursor(24, 80);
		display.updateOffScreen();
		int x = display.screenWidth - display.charWidth / 2, y = display.screenHeight - display.charHeight / 2;
		// The cursor waiting at column 80 is painted over the last cell, so the centre of the
		// bottom-right cell is light gray.
		assertEquals(Color.lightGray.getRGB(), image.getRGB(x, y));
	}

	@Test
	public void dumpsPrintTheScreenAndFormatHex() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured and restored in finally, even when the dump throws.
		System.setOut(new PrintStream(printed, true));
		try {
			feed("ab");
			term.dumpScreenBuffer();
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(25, lines.length);
		// Each character is followed by a space, and NUL is printed as is.
		assertTrue(lines[0].startsWith("a b \0 "));
		// Expects bytes in hex groups of four, a short line padded out, then the printable text;
		// non-printables show as dots, and null input gives an empty string.
		assertEquals("41424344 45" + " ".repeat(24) + "    ABCDE", VtParser.toHex("ABCDE".getBytes(), 4, 16, true));
		assertEquals("00410a    .A.\n42        B", VtParser.toHex("\0A\nB".getBytes(), 0, 4, 0, 3, true));
		assertEquals("", VtParser.toHex(null, 4, 16, true));
	}
}
