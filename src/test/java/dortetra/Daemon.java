package dortetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays the console daemon's side of port 9085 for tests that start the program through
 * VtApplet.main, and finds the windows that the program opens.
 */
class Daemon implements AutoCloseable {
	final ServerSocket server;
	/** Held until close, so that no session ends early by being collected. */
	final List<Socket> sockets = new ArrayList<>();
	Socket keepAlive;

	Daemon() throws IOException {
		server = new ServerSocket();
		// Each test binds the same port again at once, which could otherwise fail while the old
		// socket lingers.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RConsoleConstants.RCONSOLED_PORT));
		// A program that never connects fails the test after 10 s instead of hanging it.
		server.setSoTimeout(10000);
	}

	/** Runs main as the command line does, on its own thread, and takes the keep-alive connection. */
	void startMain(String targets) throws IOException {
		new Thread(() -> VtApplet.main(new String[] {targets, "localhost"})).start();
		// The first connection main makes is the keep-alive one, so it is taken before any
		// target's.
		keepAlive = server.accept();
	}

	/** Accepts one target's connection and checks the command string it sends. */
	Socket accept(String command) throws IOException {
		Socket s = server.accept();
		sockets.add(s);
		s.setSoTimeout(10000);
		// ISO-8859-1 maps each byte to one char, so the char count equals the byte count.
		assertEquals(command, new String(s.getInputStream().readNBytes(command.length()), StandardCharsets.ISO_8859_1));
		return s;
	}

	/** Starts the program on one target and answers status 0 for it. */
	Socket start(String target) throws IOException {
		startMain("s_A='" + target + "'");
		return open(target);
	}

	/** Accepts a target's connection and answers status 0, so its window opens. */
	Socket open(String target) throws IOException {
		Socket s = accept("TargetName='" + target + "'");
		s.getOutputStream().write(0);
		return s;
	}

	static void send(Socket s, String data) throws IOException {
		s.getOutputStream().write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Reads n bytes that the program sent back to the daemon. */
	static String read(Socket s, int n) throws IOException {
		return new String(s.getInputStream().readNBytes(n), StandardCharsets.ISO_8859_1);
	}

	static <T> T await(Supplier<T> found) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T t = found.get();
			// Boolean.FALSE counts as not found yet, so one helper serves conditions and finders
			// alike.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
		// Never reached, since fail throws.
		return null;
	}

	static Frame frame(String target) {
		return await(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle() != null && f.getTitle().endsWith(" " + target))
					return f;
			return null;
		});
	}

	static DorteTra term(Frame f) {
		return ((VtDisplay) ((BorderLayout) f.getLayout()).getLayoutComponent(BorderLayout.CENTER)).term;
	}

	/** A showing message dialog whose text holds the given part. */
	static JOptionPane dialog(String part) {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) {
					// For a dialog made by JOptionPane, its content pane's first component is the
					// pane itself.
					Object pane = ((JDialog) w).getContentPane().getComponent(0);
					if (pane instanceof JOptionPane && String.valueOf(((JOptionPane) pane).getMessage()).contains(part))
						return (JOptionPane) pane;
				}
			return null;
		});
	}

	/**
	 * Presses OK until the dialog is disposed: the dialog clears its value once when it is first shown, and a
	 * dialog hidden before its modal loop has begun leaves that loop running, so it is hidden again.
	 */
	static void dismiss(JOptionPane pane) {
		Window w = SwingUtilities.getWindowAncestor(pane);
		await(() -> {
			SwingUtilities.invokeLater(() -> {
				pane.setValue(JOptionPane.OK_OPTION);
				w.setVisible(false);
			});
			return !w.isDisplayable();
		});
	}

	/** Closes every terminal window as its close box does. */
	static void closeWindows() {
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable())
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
	}

	static String row(DorteTra term, int r) {
		// Cells never written hold NUL; they read as blanks and trailing blanks are cut, so a row
		// compares with a short string.
		return new String(term.screenBuffer, r * term.width, term.width).replace('\0', ' ').stripTrailing();
	}

	@Override
	public void close() throws IOException {
		// Windows are closed first, so the program ends its sessions before the sockets and the
		// server are closed.
		closeWindows();
		for (Socket s : sockets)
			s.close();
		server.close();
	}
}
