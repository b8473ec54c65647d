/*
 * Shows an error message with an OK button, without blocking its caller.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The dialog shows itself from its constructor, so creating one is all a caller does. Callers keep
 * no reference.
 */
public class ErrorDialog extends JDialog {
	public ErrorDialog(Frame owner, String message) {
		super(owner, "Error");
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose releases the window's resources. The title bar close uses JDialog's
				// default of hiding it.
				ErrorDialog.this.dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.PAGE_END);
		// pack sizes the text area to the message, so each "\n" in it gives one more row.
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
