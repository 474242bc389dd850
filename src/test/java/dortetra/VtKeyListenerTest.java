/*
 * Tests key translation without a window or socket: the VtKeyListener writes into an in-memory
 * buffer, and the DorteTra uses the listener as its output handler and is linked back through
 * keys.term, so modes fed to the terminal reach the key mapping. sent polls for the bytes because
 * they may be written on another thread, then empties the buffer so that each check sees only its
 * own output.
 */
package dortetra;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/** Key mapping and local scrollback keys, with the listener and terminal joined as VtApplet joins them. */
public class VtKeyListenerTest {
	ByteArrayOutputStream daemon = new ByteArrayOutputStream();
	VtKeyListener keys;
	DorteTra term;

	@Before
	public void join() throws Exception {
		keys = new VtKeyListener(new DataOutputStream(daemon));
		term = new DorteTra(80, 25, keys);
		// Without this link the listener could not see the cursor key mode, newline mode, encoding
		// or scrollback.
		keys.term = term;
	}

	/** Waits for n bytes to reach the daemon's stream and takes them. */
	String sent(int n) {
		Daemon.await(() -> daemon.size() >= n);
		// Takes everything buffered, which can be more than n bytes, and clears the buffer for the
		// next check.
		String s = daemon.toString(StandardCharsets.ISO_8859_1);
		daemon.reset();
		return s;
	}

	void press(int code, int modifiers) {
		keys.keyPressed(new KeyEvent(term.getDisplay(), KEY_PRESSED, 0, modifiers, code, CHAR_UNDEFINED));
	}

	void type(char c, int modifiers) {
		keys.keyTyped(new KeyEvent(term.getDisplay(), KEY_TYPED, 0, modifiers, VK_UNDEFINED, c));
	}

	void feed(String data) {
		// Only ASCII is fed here, so the char count equals the byte count of getBytes.
		term.parseIncomingData(data.getBytes(), data.length());
	}

	@Test
	public void functionAndEditingKeysSendTheirSequences() {
		int[] codes = {VK_F1, VK_F2, VK_F3, VK_F4, VK_F5, VK_F6, VK_F7, VK_F8, VK_F9, VK_F10, VK_F11, VK_F12,
				VK_HOME, VK_END, VK_PAGE_UP, VK_PAGE_DOWN, VK_INSERT, VK_DELETE};
		// Each sequence follows ESC, and its position matches the key code at the same index.
		String[] sequences = {"OP", "OQ", "OR", "OS", "[15~", "[17~", "[18~", "[19~", "[20~", "[21~", "[23~", "[24~",
				"[1~", "[4~", "[5~", "[6~", "[2~", "[3~"};
		for (int i = 0; i < codes.length; i++) {
			press(codes[i], 0);
			assertEquals("\033" + sequences[i], sent(sequences[i].length() + 1));
		}
	}

	@Test
	public void deleteSendsOnlyItsSequence() {
		press(VK_DELETE, 0);
		// The typed DEL that follows a Delete press is dropped, so only ESC [3~ and x arrive: 5
		// bytes.
		type('\u007f', 0);
		type('x', 0);
		assertEquals("\033[3~x", sent(5));
	}

	@Test
	public void cursorKeyModeSwitchesTheArrows() {
		press(VK_UP, 0);
		press(VK_DOWN, 0);
		press(VK_RIGHT, 0);
		press(VK_LEFT, 0);
		assertEquals("\033[A\033[B\033[C\033[D", sent(12));
		// DECCKM on switches the arrows to ESC O, and off switches them back to ESC [.
		feed("\033[?1h");
		press(VK_LEFT, 0);
		assertEquals("\033OD", sent(3));
		feed("\033[?1l");
		press(VK_LEFT, 0);
		assertEquals("\033[D", sent(3));
	}

	@Test
	public void enterSendsCrOrCrLfInNewlineMode() {
		type('\n', 0);
		assertEquals("\r", sent(1));
		// In newline mode Enter sends CR LF.
		feed("\033[20h");
		type('\n', 0);
		assertEquals("\r\n", sent(2));
	}

	@Test
	public void altSendsEscapeOnlyBeforeLetters() {
		// Alt with a digit sends nothing, and Alt with a letter sends ESC before it.
		type('1', ALT_DOWN_MASK);
		type('Q', ALT_DOWN_MASK);
		type('b', 0);
		assertEquals("\033Qb", sent(3));
	}

	@Test
	public void typedCharactersUseTheEncodingOrTheirLowByte() {
		type('\u00e9', 0);
		assertEquals("\303\251", sent(2));
		// With an unknown charset the char's low byte is sent: é becomes 0xE9.
		term.setCharacterEncoding("no-such-charset");
		type('\u00e9', 0);
		assertEquals("\351", sent(1));
	}

	@Test
	public void shiftPageKeysScrollBackWithinBounds() {
		// Going down from the live screen stays at 0; one more PageUp than scrollbackScreens stops
		// at the limit.
		press(VK_PAGE_DOWN, SHIFT_DOWN_MASK);
		assertEquals(0, term.scrollbackLevel);
		for (int i = 0; i <= term.scrollbackScreens; i++)
			press(VK_PAGE_UP, SHIFT_DOWN_MASK);
		assertEquals(term.scrollbackScreens, term.scrollbackLevel);
		// An unshifted PageUp returns to the live screen and is sent to the host.
		press(VK_PAGE_UP, 0);
		assertEquals(0, term.scrollbackLevel);
		assertEquals("\033[5~", sent(4));
	}

	@Test
	public void shiftAloneKeepsTheScrollbackLevel() {
		// A Shift press on its own does not reset the level, so two Shift+PageUp presses reach 2.
		press(VK_SHIFT, SHIFT_DOWN_MASK);
		press(VK_PAGE_UP, SHIFT_DOWN_MASK);
		press(VK_SHIFT, SHIFT_DOWN_MASK);
		press(VK_PAGE_UP, SHIFT_DOWN_MASK);
		assertEquals(2, term.scrollbackLevel);
		press(VK_SHIFT, SHIFT_DOWN_MASK);
		press(VK_PAGE_DOWN, SHIFT_DOWN_MASK);
		assertEquals(1, term.scrollbackLevel);
		press(VK_A, 0);
		assertEquals(0, term.scrollbackLevel);
	}
}
