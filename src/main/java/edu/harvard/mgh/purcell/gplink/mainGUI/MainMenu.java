/*
 * The main window's menu: open a project or a recent one, save, write the operations summary,
 * browse only, close the project and exit. Opening closes the loaded project first.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import edu.harvard.mgh.purcell.gplink.data.KeyWords;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MainMenu extends JMenuBar implements ActionListener {
	private MainFrame frame;
	private JMenu recent = new JMenu("Recent Projects");
	private JMenuItem save = new JMenuItem("Save Project");
	/** Read when a project closes: the next one is opened in browse mode */
	public JCheckBoxMenuItem browseOnly = new JCheckBoxMenuItem("Browse Only");

	public MainMenu(MainFrame frame) {
		this.frame = frame;
		JMenu file = new JMenu("File");
		file.add(item("Open Project..."));
		file.add(recent);
		file.add(save);
		save.addActionListener(this);
		file.add(item("Write Operations Summary"));
		file.add(browseOnly);
		file.add(item("Close Project"));
		file.add(item("Exit"));
		add(file);
	}

	private JMenuItem item(String name) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(this);
		return item;
	}

	/** Saving is only offered while the project may be written */
	public void setMenuLock(boolean enabled) {
		save.setEnabled(enabled);
	}

	/** Lists the four recent projects of the global configuration */
	public void setPreviousProjects(Properties config) {
		recent.removeAll();
		for (String key : new String[] {KeyWords.PROJECT1, KeyWords.PROJECT2, KeyWords.PROJECT3, KeyWords.PROJECT4}) {
			if (! config.getProperty(key, "").equals("")) {
				JMenuItem project = item(config.getProperty(key));
				project.setActionCommand("recent");
				recent.add(project);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Saving and the summary need a loaded project
		if (frame.project.getRoot() == null && (command.equals("Save Project") || command.equals("Write Operations Summary"))) return;
		if (command.equals("Open Project...")) {
			new ProjectDialog(frame, "");
		} else if (command.equals("recent")) {
			File folder = new File(((JMenuItem)e.getSource()).getText());
			if (new File(folder, KeyWords.REMOTE_FILE).exists()) {
				new ProjectDialog(frame, folder.getAbsolutePath());
			} else {
				frame.project.closeOldProject();
				frame.project.setLocalProject(folder);
				frame.saveOpened();
			}
		} else if (command.equals("Save Project")) {
			frame.project.writeProjectInfo(true, false, true);
		} else if (command.equals("Write Operations Summary")) {
			frame.project.writeOperations(true, true);
		} else if (command.equals("Close Project")) {
			frame.project.closeOldProject();
		} else if (command.equals("Exit")) {
			frame.project.closeOldProject();
			System.exit(0);
		}
	}
}
