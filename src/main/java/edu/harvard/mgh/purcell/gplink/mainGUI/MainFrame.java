/*
 * The main window: the menu, the folder viewer and the project they act on. Its main starts the
 * program, with an optional project folder as its argument.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import edu.harvard.mgh.purcell.gplink.data.Project;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;

public class MainFrame extends JFrame {
	/** The version written into each metafile */
	public static final String VS = "1.0";

	public MainMenu menuStuff;
	public FolderViewer folderViewer;
	/** The project loaded in this window */
	public Project project;

	public MainFrame() {
		super("gPLINK");
		menuStuff = new MainMenu(this);
		setJMenuBar(menuStuff);
		folderViewer = new FolderViewer();
		getContentPane().add(folderViewer);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				project.closeOldProject();
			}
		});
		setSize(600, 400);
	}

	/** Saves the project just opened, so that its folder holds the metafile at once */
	public void saveOpened() {
		if (project.getRoot() != null) project.writeProjectInfo(true, false, true);
	}

	public static void main(String[] args) {
		MainFrame frame = new MainFrame();
		frame.setVisible(true);
		frame.project = new Project(args.length > 0 ? new File(args[0]) : null, frame);
		frame.saveOpened();
	}
}
