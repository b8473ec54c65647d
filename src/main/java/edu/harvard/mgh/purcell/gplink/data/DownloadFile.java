/*
 * Fetches remote files by SFTP into a local folder, each under its short name, on its own thread.
 */
package edu.harvard.mgh.purcell.gplink.data;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.sftp.SftpFileInputStream;
import com.sshtools.j2ssh.sftp.SftpSubsystemClient;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.mainGUI.ErrorDialog;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DownloadFile extends Thread {
	private static Logger logger = Logger.getLogger(DownloadFile.class);

	private Vector<String> remotePaths;
	private String localDir;
	private SshClient conn;
	private MainFrame frame;
	/** A missing file is normal, so it is only logged */
	private boolean quietMissing;

	public DownloadFile(Vector<String> remotePaths, String localDir, SshClient conn,
			MainFrame frame, boolean quietMissing) {
		this.remotePaths = remotePaths;
		this.localDir = localDir;
		this.conn = conn;
		this.frame = frame;
		this.quietMissing = quietMissing;
	}

	public DownloadFile(String remotePath, String localDir, SshClient conn,
			MainFrame frame, boolean quietMissing) {
		this(new Vector<String>(), localDir, conn, frame, quietMissing);
		remotePaths.add(remotePath);
	}

	/** SFTP starts in the home, where the shell reads "~/" */
	static String sftpPath(String path) {
		if (path.equals("~")) return ".";
		if (path.startsWith("~/")) return path.substring(2);
		return path;
	}

	/** Opens the SFTP channel by itself: openSftpClient also opens a session that it never
	 * closes, and the host refuses new sessions once those add up */
	static SftpSubsystemClient openSftp(SshClient conn) throws IOException {
		SftpSubsystemClient sftp = new SftpSubsystemClient();
		if (! conn.openChannel(sftp) || ! sftp.initialize()) {
			throw new IOException("The SFTP subsystem failed to start");
		}
		return sftp;
	}

	public void run() {
		SftpSubsystemClient sftp;
		try {
			sftp = openSftp(conn);
		} catch (IOException e) {
			logger.error("(run) Can not open sftp: " + e.getMessage());
			new ErrorDialog(frame, "Error opening the file transfer.\nrun@DownloadFile.java");
			return;
		}
		for (String remote : remotePaths) {
			File local = new File(localDir, GeneralUtil.fileName(remote));
			try {
				InputStream in = new SftpFileInputStream(sftp.openFile(sftpPath(remote), SftpSubsystemClient.OPEN_READ));
				Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
			} catch (IOException e) {
				local.delete();
				logger.info("(run) Can not download " + remote + ": " + e.getMessage());
				if (! quietMissing) {
					new ErrorDialog(frame, "Error downloading " + remote + ".\nrun@DownloadFile.java");
				}
			}
		}
		try {
			sftp.close();
		} catch (IOException e) {
			logger.error("(run) Can not close sftp: " + e.getMessage());
		}
	}
}
