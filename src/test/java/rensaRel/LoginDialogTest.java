package rensaRel;

import static org.junit.Assert.*;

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

	@Test
	public void rensaRelStartsAndEnds() {
		myTests.RensaRel.main(new String[0]);
	}
}
