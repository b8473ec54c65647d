/*
 * Keeps the project monitor up to date: every getUpdaterIncrament() seconds, at once the first
 * time, it attaches new files to their operations, fetches again the log and status files of the
 * remote operations it was given, and refreshes the frame's folder viewer.
 */
package edu.harvard.mgh.purcell.gplink.data;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AutoUpdater {
	private Project project;
	private Timer timer = new Timer(true);
	/** Operations whose log and status files may still be written */
	private Vector<String> ops = new Vector<String>();

	public AutoUpdater(Project project) {
		this.project = project;
		timer.schedule(new TimerTask() {
			public void run() {
				update();
			}
		}, 0, 1000L * Long.parseLong(project.getUpdaterIncrament()));
	}

	public void addOp(String name) {
		ops.add(name);
	}

	public void cancel() {
		timer.cancel();
	}

	private void update() {
		project.updateFiles();
		if (project.isRemote() && ! ops.isEmpty()) {
			Vector<String> files = new Vector<String>();
			for (String op : new Vector<String>(ops)) {
				files.add(project.getRemoteFile() + "/" + op + ".log");
				files.add(project.getRemoteFile() + "/" + op + KeyWords.OP_STATUS_EXT);
			}
			DownloadFile getFiles = new DownloadFile(files, project.getRoot().getAbsolutePath(),
					project.getConn(), project.frame, true);
			getFiles.start();
			try {
				getFiles.join();
			} catch (InterruptedException e) {
				return;
			}
		}
		project.frame.folderViewer.showFiles(project);
	}
}
