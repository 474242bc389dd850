/*
 * Drives the whole program end to end: each test binds a Daemon on the loopback console port,
 * starts VtApplet.main on its own thread, answers the connections it makes, then finds the opened
 * Frame and works its menus, key listener, mouse handling and scrollbar directly. Menu items and
 * dialog buttons are triggered by calling their listeners rather than by real input. Modal dialogs
 * are fired off the test thread so that the test can look them up with await. Before and After
 * give each test a fresh Daemon, then close its windows and sockets so the fixed port is free for
 * the next test.
 */
package dortetra;

import static dortetra.Daemon.await;
import static dortetra.Daemon.frame;
import static dortetra.Daemon.row;
import static dortetra.Daemon.send;
import static dortetra.Daemon.term;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The window jobs, with the program started through VtApplet.main and the test as its daemon. */
public class ConsoleWindowTest {
	/**
	 * Recreated before each test, because its server socket binds one fixed port and is closed
	 * after every test.
	 */
	Daemon daemon;
	/**
	 * This is the desktop's shared clipboard, so the copy and paste tests overwrite whatever it
	 * held before.
	 */
	Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

	@Before
	public void startDaemon() throws Exception {
		daemon = new Daemon();
	}

	@After
	public void stopDaemon() throws Exception {
		daemon.close();
	}

	/**
	 * A label that is not found fails the test with an AssertionError instead of returning null;
	 * the frame must have a menu bar.
	 */
	static Menu menu(Frame f, String label) {
		MenuBar bar = f.getMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getLabel().equals(label))
				return bar.getMenu(i);
		throw new AssertionError("no menu " + label);
	}

	static MenuItem item(Frame f, String menu, String label) {
		Menu m = menu(f, menu);
		for (int i = 0; i < m.getItemCount(); i++)
			if (m.getItem(i).getLabel().equals(label))
				return m.getItem(i);
		throw new AssertionError("no item " + label);
	}

	/**
	 * Calls every action listener on the calling thread with the item's action command, so the
	 * handler's effects are visible once this returns; a handler that shows a modal dialog would
	 * block here.
	 */
	static void fire(MenuItem item) {
		for (ActionListener l : item.getActionListeners())
			l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
	}

	/** Fires an item that opens a modal dialog, off the test thread, and returns the dialog. */
	static <T extends Window> T dialog(MenuItem item, Class<T> type) {
		// A modal show blocks the thread that fires it, so that runs on a throwaway thread while
		// this one polls the window list.
		new Thread(() -> fire(item)).start();
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && type.isInstance(w))
					return type.cast(w);
			return null;
		});
	}

	/**
	 * The display is the event source; non-character keys pass CHAR_UNDEFINED as their char.
	 */
	static KeyEvent key(DorteTra term, int id, int modifiers, int code, char c) {
		return new KeyEvent(term.getDisplay(), id, System.currentTimeMillis(), modifiers, code, c);
	}

	/**
	 * Assumes that the listener which translates keys is the first one registered on the display.
	 */
	static KeyListener keys(DorteTra term) {
		return term.getDisplay().getKeyListeners()[0];
	}

	static void select(List list, String item) {
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).equals(item))
				list.select(i);
		// A list without the entry fails here rather than leaving the dialog with an older
		// selection.
		assertEquals(item, list.getSelectedItem());
	}

	@Test
	public void opensAWindowPerTargetAfterTheKeepAliveConnection() throws Exception {
		// Two entries separated by a semicolon: a target given by name, and one given by s_M, s_N
		// and s_D, which the second accept expects as TargetHWTypeModel, TargetHWSerialNum and
		// TargetLPARID.
		daemon.startMain("s_A='one';s_M='m' s_N='n' s_D='d'");
		daemon.open("one");
		// Writing status byte 0 lets the second window open.
		daemon.accept("TargetHWTypeModel='m' TargetHWSerialNum='n' TargetLPARID='d'").getOutputStream().write(0);
		Frame f = frame("one");
		assertEquals("Serial console - one", f.getTitle());
		String menus = "";
		for (int i = 0; i < f.getMenuBar().getMenuCount(); i++)
			menus += f.getMenuBar().getMenu(i).getLabel() + " ";
		assertEquals("File Edit Font Encoding Options ", menus);
		assertTrue(((BorderLayout) f.getLayout()).getLayoutComponent(BorderLayout.EAST) instanceof Scrollbar);
		assertEquals(80, term(f).width);
		assertEquals(25, term(f).height);
		// The second window is found by matching the end of its title against its hardware fields.
		frame("m' TargetHWSerialNum='n' TargetLPARID='d");
		// Nothing sent on the keep-alive connection is waiting to be read.
		assertEquals(0, daemon.keepAlive.getInputStream().available());
	}

	@Test
	public void missingArgumentsEndWithExitCodeOne() throws Exception {
		// A separate JVM is used, with the host argument left out, so that the expected exit code
		// 1 does not end the test JVM.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "dortetra.VtApplet", "s_A='x'").start();
		assertEquals(1, p.waitFor());
		assertEquals("Missing command line arguments.", new String(p.getErrorStream().readAllBytes()).trim());
	}

	@Test
	public void failedEntryIsListedAndTheOthersStillOpen() throws Exception {
		// The names of a FAILED entry are separated by commas; the test expects each on its own
		// line in an error dialog, and the next entry still connects.
		daemon.startMain("FAILED:a,b;s_A='after'");
		JOptionPane pane = Daemon.dialog("\na\nb");
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		Daemon.dismiss(pane);
		daemon.open("after");
		frame("after");
	}

	@Test
	public void missingStatusByteIsReported() throws Exception {
		daemon.startMain("s_A='mute'");
		// Closing without writing a status byte makes the program's read of that byte fail; the
		// message starts with the window title.
		daemon.accept("TargetName='mute'").close();
		JOptionPane pane = Daemon.dialog("Can not read status byte from daemon");
		assertTrue(pane.getMessage().toString().startsWith("Serial console - mute\n"));
		Daemon.dismiss(pane);
	}

	@Test
	public void drawsTheDaemonsOutput() throws Exception {
		Socket s = daemon.start("out");
		DorteTra term = term(frame("out"));
		// Sends a tab, CR LF, a move to row 3 column 5, bold red, the X, a reset, then only the
		// first byte of the two-byte UTF-8 é; the second byte follows after a pause, so it arrives
		// in a later read.
		send(s, "ab\tc\r\n\033[3;5H\033[1;31mX\033[m\303");
		Thread.sleep(300);
		send(s, "\251");
		// The fields are zero-based, so the move lands on row index 2, column 4, and é takes the
		// next cell, 5.
		await(() -> row(term, 2).equals("    X\u00e9"));
		assertEquals("ab      c", row(term, 0));
		// The cell index is row times 80 plus column: 2 * 80 + 4 = 164.
		assertEquals(VtConstants.ATTR_BOLD, term.screenAttrs[2 * 80 + 4]);
		assertEquals(VtConstants.COLOR_RED, term.screenForeground[2 * 80 + 4]);
		assertEquals(0, term.screenAttrs[2 * 80 + 5]);
	}

	@Test
	public void answersTerminalReports() throws Exception {
		Socket s = daemon.start("rep");
		// Primary device attributes, DECID, a status report, a move to 3;7, then a cursor position
		// report.
		send(s, "\033[c\033Z\033[5n\033[3;7H\033[6n");
		// Both identify requests get the same answer, the status report answers OK, and the
		// position report answers with the one-based position set just before it.
		String answers = "\033[?6c\033[?6c\033[0n\033[3;7R";
		assertEquals(answers, Daemon.read(s, answers.length()));
	}

	@Test
	public void sendsKeysToTheDaemon() throws Exception {
		Socket s = daemon.start("keys");
		DorteTra term = term(frame("keys"));
		KeyListener keys = keys(term);
		keys.keyTyped(key(term, KEY_TYPED, 0, VK_UNDEFINED, '\u00e9'));
		keys.keyTyped(key(term, KEY_TYPED, 0, VK_UNDEFINED, '\n'));
		keys.keyTyped(key(term, KEY_TYPED, ALT_DOWN_MASK, VK_UNDEFINED, 'x'));
		keys.keyPressed(key(term, KEY_PRESSED, 0, VK_UP, CHAR_UNDEFINED));
		keys.keyPressed(key(term, KEY_PRESSED, 0, VK_F1, CHAR_UNDEFINED));
		// é as two UTF-8 bytes, Enter as CR, Alt+x as ESC x, Up as ESC [ A, F1 as ESC O P: 2 + 1 +
		// 2 + 3 + 3 = 11 bytes.
		assertEquals("\303\251\r\033x\033[A\033OP", Daemon.read(s, 11));
		send(s, "\033[?1h");
		// DECCKM is parsed on the program's reader thread, so the test waits until the mode is set
		// before pressing Up again.
		await(() -> term.outputHandler.cursorKeyMode);
		keys.keyPressed(key(term, KEY_PRESSED, 0, VK_UP, CHAR_UNDEFINED));
		assertEquals("\033OA", Daemon.read(s, 3));
	}

	@Test
	public void scrollbackShowsEarlierScreens() throws Exception {
		Socket s = daemon.start("back");
		Frame f = frame("back");
		DorteTra term = term(f);
		KeyListener keys = keys(term);
		String lines = "";
		for (int i = 1; i <= 40; i++)
			lines += "line " + i + "\r\n";
		send(s, lines);
		await(() -> row(term, 23).equals("line 40"));
		keys.keyPressed(key(term, KEY_PRESSED, SHIFT_DOWN_MASK, VK_PAGE_UP, CHAR_UNDEFINED));
		assertEquals("line 16", term.getTerminalContents().split("\n")[24].trim());
		keys.keyPressed(key(term, KEY_PRESSED, SHIFT_DOWN_MASK, VK_PAGE_DOWN, CHAR_UNDEFINED));
		assertEquals("line 17", term.getTerminalContents().split("\n")[0].trim());
		Scrollbar bar = (Scrollbar) ((BorderLayout) f.getLayout()).getLayoutComponent(BorderLayout.EAST);
		// A track event with value scrollbackScreens - 2 is expected to give scrollback level 2.
		bar.getAdjustmentListeners()[0].adjustmentValueChanged(new AdjustmentEvent(bar,
				AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, term.scrollbackScreens - 2));
		assertEquals(2, term.scrollbackLevel);
		// An ordinary key returns the view to the live screen.
		keys.keyPressed(key(term, KEY_PRESSED, 0, VK_A, 'a'));
		assertEquals(0, term.scrollbackLevel);
	}

	@Test
	public void copyPutsTheMarkedRectangleOnTheClipboard() throws Exception {
		Socket s = daemon.start("copy");
		Frame f = frame("copy");
		DorteTra term = term(f);
		VtDisplay d = (VtDisplay) term.getDisplay();
		send(s, "abcdef\r\nghijkl");
		await(() -> row(term, 1).equals("ghijkl"));
		// A point just inside the cell at column 3, row 2, so the drag from the top-left corner
		// marks columns 0 to 2 of rows 0 and 1, giving abc and ghi.
		int x = 3 * d.getCharWidth() + 1, y = 2 * d.getCharHeight() + 1;
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false));
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
		fire(item(f, "Edit", "Copy"));
		assertEquals("abc\nghi\n", clip.getData(DataFlavor.stringFlavor));
		// A click without a drag marks nothing, and Copy then takes the whole 25-row screen with
		// its lines padded by spaces.
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
		fire(item(f, "Edit", "Copy"));
		String screen = (String) clip.getData(DataFlavor.stringFlavor);
		assertEquals(25, screen.split("\n").length);
		assertTrue(screen.startsWith("abcdef "));
	}

	@Test
	public void pasteSendsTheClipboardWithCarriageReturns() throws Exception {
		Socket s = daemon.start("paste");
		Frame f = frame("paste");
		clip.setContents(new StringSelection("echo \u00e9\nls"), null);
		fire(item(f, "Edit", "Paste"));
		// LF becomes CR and é becomes two UTF-8 bytes: 5 + 2 + 1 + 2 = 10 bytes.
		assertEquals("echo \303\251\rls", Daemon.read(s, 10));
	}

	static void chooseDialogInput20(Frame f, String button) {
		VtApplet.FontSelectionDialog dialog = dialog(item(f, "Font", "Choose..."), VtApplet.FontSelectionDialog.class);
		select(dialog.familyList, "DialogInput");
		select(dialog.sizeList, "20");
		// The button is chosen by the action command that the dialog's actionPerformed receives.
		dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, button));
	}

	@Test
	public void fontChoiceAppliesOnOkOnly() throws Exception {
		daemon.start("font");
		Frame f = frame("font");
		Component display = term(f).getDisplay();
		int width = f.getWidth();
		chooseDialogInput20(f, "cancel");
		// Cancel leaves the display at its starting size of 12.
		assertEquals(12, display.getFont().getSize());
		chooseDialogInput20(f, "ok");
		assertEquals("DialogInput", display.getFont().getName());
		assertEquals(20, display.getFont().getSize());
		// Larger cells make the frame wider than it was before.
		assertTrue(f.getWidth() > width);
	}

	@Test
	public void encodingMenuSwitchesTheCharset() throws Exception {
		Socket s = daemon.start("enc");
		Frame f = frame("enc");
		DorteTra term = term(f);
		Menu menu = menu(f, "Encoding");
		assertEquals(8, menu.getItemCount());
		for (int i = 0; i < menu.getItemCount(); i++)
			assertTrue(Charset.isSupported(menu.getItem(i).getLabel()));
		CheckboxMenuItem latin = (CheckboxMenuItem) item(f, "Encoding", "ISO-8859-1");
		// Selecting ISO-8859-1 through its item listener is expected to leave it as the only
		// checked item.
		for (ItemListener l : latin.getItemListeners())
			l.itemStateChanged(new ItemEvent(latin, ItemEvent.ITEM_STATE_CHANGED, latin.getLabel(), ItemEvent.SELECTED));
		for (int i = 0; i < menu.getItemCount(); i++)
			assertEquals(menu.getItem(i) == latin, ((CheckboxMenuItem) menu.getItem(i)).getState());
		// In ISO-8859-1 the single byte 0xE9 is é, both when it arrives and when é is typed.
		send(s, "\351");
		await(() -> row(term, 0).equals("\u00e9"));
		keys(term).keyTyped(key(term, KEY_TYPED, 0, VK_UNDEFINED, '\u00e9'));
		assertEquals("\351", Daemon.read(s, 1));
	}

	@Test
	public void optionsSetInsertAndNewlineModeOnOk() throws Exception {
		daemon.start("opt");
		Frame f = frame("opt");
		VtApplet.OptionsDialog dialog = dialog(item(f, "Options", "Edit..."), VtApplet.OptionsDialog.class);
		dialog.insertModeCheckbox.setState(true);
		dialog.newLineModeCheckbox.setState(true);
		dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "ok"));
		assertTrue(term(f).insertMode);
		assertTrue(term(f).newLineMode);
	}

	@Test
	public void exitAndCloseBoxEndWindowConnectionAndThreads() throws Exception {
		// One window is closed by File > Exit and one by its close box; each should be disposed,
		// each daemon socket should reach end of stream, and no KeySender or DataListener threads
		// should remain.
		daemon.startMain("s_A='x1';s_A='x2'");
		Socket s1 = daemon.open("x1");
		Socket s2 = daemon.open("x2");
		Frame f1 = frame("x1");
		Frame f2 = frame("x2");
		fire(item(f1, "File", "Exit"));
		f2.dispatchEvent(new WindowEvent(f2, WindowEvent.WINDOW_CLOSING));
		assertFalse(f1.isDisplayable());
		assertFalse(f2.isDisplayable());
		assertEquals(-1, s1.getInputStream().read());
		assertEquals(-1, s2.getInputStream().read());
		// The threads end on their own schedule, so the test polls for this.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof VtKeyListener.KeySender || t instanceof VtApplet.DataListener));
	}

	@Test
	public void daemonEndingTheSessionClosesTheWindow() throws Exception {
		// Closing s1 without a message gives an information dialog; closing s2 after a [dconsoled]
		// line gives an error dialog quoting that line, and each window is disposed once its
		// dialog is dismissed.
		daemon.startMain("s_A='end1';s_A='end2'");
		Socket s1 = daemon.open("end1");
		Socket s2 = daemon.open("end2");
		Frame f1 = frame("end1");
		Frame f2 = frame("end2");
		s1.close();
		JOptionPane info = Daemon.dialog("Closing serial console");
		assertEquals(JOptionPane.INFORMATION_MESSAGE, info.getMessageType());
		Daemon.dismiss(info);
		await(() -> !f1.isDisplayable());
		send(s2, "[dconsoled] console taken over\r\n");
		s2.close();
		JOptionPane error = Daemon.dialog("[dconsoled] console taken over");
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		Daemon.dismiss(error);
		await(() -> !f2.isDisplayable());
	}
}
