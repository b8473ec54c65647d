/*
 * Checks that the login dialog gives each field and its button a size, and that the RensaRel main
 * class started in a separate JVM exits with 0 within 30 seconds and prints nothing.
 */
package rensaRel;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LoginDialogTest {
	@Test
	public void loginDialogLaysOutItsFieldsAndButton() {
		LoginDialog d = new LoginDialog(null);
		d.pack();
		d.setVisible(true);
		assertTrue(d.host.getWidth() > 0 && d.user.getWidth() > 0 && d.port.getWidth() > 0 && d.login.getWidth() > 0);
		d.dispose();
	}

	/** Runs as its command line does: it ends at once with 0 and prints nothing */
	@Test
	public void rensaRelEndsWithZeroAndPrintsNothing() throws Exception {
		// Uses this JVM's java binary and class path, merging stderr into stdout.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"myTests.RensaRel").redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// An immediate end of stream means neither stream printed anything.
		assertEquals(-1, p.getInputStream().read());
	}
}
