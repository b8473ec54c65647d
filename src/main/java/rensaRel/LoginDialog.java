/*
 * Collects an SSH host name, user name and port in a dialog owned by a TerminalFrame, adding each
 * label and field to the content pane in order, followed by a Login button.
 */
package rensaRel;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	/**
	 * Package-private, so other classes in rensaRel can read the entered values.
	 */
	JTextField host = new JTextField(20);
	JTextField user = new JTextField(10);
	JTextField port = new JTextField(5);
	JButton login = new JButton("Login");
	
	public LoginDialog(TerminalFrame parent) {	
		super(parent,"Login");
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(new JLabel("Hostname:"));
		getContentPane().add(host);
		getContentPane().add(new JLabel("Username:"));
		getContentPane().add(user);
		getContentPane().add(new JLabel("Port:"));
		getContentPane().add(port);
		getContentPane().add(login);
	}

}
