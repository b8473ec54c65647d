/*
 * Lists the files of the project folder with the notes the project keeps for them.
 */
package edu.harvard.mgh.purcell.gplink.mainGUI;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.data.Project;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FolderViewer extends JScrollPane {
	private JList<String> files = new JList<String>();

	public FolderViewer() {
		setViewportView(files);
	}

	/** Reads the files and notes on the caller's thread, then shows them */
	public void showFiles(Project project) {
		Vector<String> lines = new Vector<String>();
		for (String file : project.getFileList()) {
			String note = project.getFolderFileNote(file);
			lines.add(GeneralUtil.fileName(file) + (note.equals("") ? "" : " - " + note));
		}
		show(lines);
	}

	public void clearViewer() {
		show(new Vector<String>());
	}

	private void show(final Vector<String> lines) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				files.setListData(lines);
			}
		});
	}
}
