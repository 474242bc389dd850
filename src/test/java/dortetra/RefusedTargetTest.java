package dortetra;

import static org.junit.Assert.assertEquals;

import javax.swing.JOptionPane;

import org.junit.Test;

/** In a JVM of its own: the error summary is kept in a static field of VtApplet. */
public class RefusedTargetTest {
	@Test
	public void refusedTargetsAreSummedUpInOneDialog() throws Exception {
		try (Daemon daemon = new Daemon()) {
			daemon.startMain("s_A='r1';s_A='fine';s_A='r2'");
			// Status byte 1 followed by text refuses the target.
			daemon.accept("TargetName='r1'").getOutputStream().write("\001no console r1".getBytes());
			daemon.open("fine");
			daemon.accept("TargetName='r2'").getOutputStream().write("\001no console r2".getBytes());
			// Looked up by r2, so the pane found already holds both refusals.
			JOptionPane pane = Daemon.dialog("r2");
			assertEquals("Serial console - r1:\nno console r1\nSerial console - r2:\nno console r2\n", pane.getMessage());
			Daemon.frame("fine");
			Daemon.dismiss(pane);
		}
	}
}
