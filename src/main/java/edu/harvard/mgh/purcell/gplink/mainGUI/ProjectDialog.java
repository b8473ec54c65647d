/*
 * Opens a project: a local folder, and for a remote project the host, user, port and remote
 * folder, which Browse picks on the host through RemoteFileChooser. A local folder holding the
 * remote marker fills the remote fields from it. OK closes the loaded project and opens this one.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import edu.harvard.mgh.purcell.gplink.data.KeyWords;
import edu.harvard.mgh.purcell.gplink.data.Project;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ProjectDialog extends JDialog implements ActionListener {
	private MainFrame frame;
	/** The project this dialog opens; Browse connects it before OK */
	private Project project;
	private JTextField local = new JTextField(30);
	private JTextField host = new JTextField(30);
	private JTextField user = new JTextField(30);
	private JTextField port = new JTextField("22", 30);
	private JTextField remote = new JTextField(30);

	public ProjectDialog(MainFrame frame, String folder) {
		super(frame, "Open Project");
		this.frame = frame;
		this.project = new Project(null, frame);
		getContentPane().setLayout(new GridLayout(0, 3));
		row("Local folder:", local, "Choose...");
		row("Remote host:", host, null);
		row("Remote user:", user, null);
		row("Remote port:", port, null);
		row("Remote folder:", remote, "Browse");
		getContentPane().add(button("OK"));
		getContentPane().add(button("Cancel"));
		setLocalFolder(folder);
		pack();
		setVisible(true);
	}

	private void row(String label, JTextField field, String action) {
		getContentPane().add(new JLabel(label));
		getContentPane().add(field);
		getContentPane().add(action == null ? new JLabel() : button(action));
	}

	private JButton button(String name) {
		JButton button = new JButton(name);
		button.addActionListener(this);
		return button;
	}

	/** Sets the local folder and reads the remote fields from its marker, if it has one */
	private void setLocalFolder(String folder) {
		local.setText(folder);
		Properties config = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(folder, KeyWords.REMOTE_FILE));
			config.load(in);
			in.close();
		} catch (IOException e) {
			return;
		}
		remote.setText(config.getProperty(KeyWords.REMOTE_PROJECT_KEY, ""));
		user.setText(config.getProperty(KeyWords.USER_KEY, ""));
		host.setText(config.getProperty(KeyWords.HOST_KEY, ""));
		port.setText(config.getProperty(KeyWords.PORT_KEY, "22"));
	}

	/** Connects the project to the host of the fields */
	private boolean login() {
		project.setHost(host.getText());
		project.setUser(user.getText());
		project.setPort(Integer.parseInt(port.getText()));
		return project.connect();
	}

	/** Connects, then lets the user pick the remote folder */
	public void launchLogin() {
		if (login()) {
			new RemoteFileChooser(this, project, remote, remote.getText().equals("") ? "~" : remote.getText(), true);
		}
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Choose...")) {
			JFileChooser chooser = new JFileChooser(local.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				setLocalFolder(chooser.getSelectedFile().getAbsolutePath());
			}
		} else if (command.equals("Browse")) {
			launchLogin();
		} else if (command.equals("OK")) {
			if (local.getText().equals("")) {
				new ErrorDialog(frame, "Choose a local folder for the project.\nactionPerformed@ProjectDialog.java");
				return;
			}
			boolean isRemote = ! host.getText().equals("");
			// A remote project needs the connection before the loaded project is given up
			if (isRemote && project.getConn() == null && ! login()) return;
			dispose();
			frame.project.closeOldProject();
			frame.project = project;
			if (isRemote) {
				project.setRemoteFile(new File(local.getText()), remote.getText());
			} else {
				project.setLocalProject(new File(local.getText()));
			}
			frame.saveOpened();
		} else {
			dispose();
		}
	}
}
