/*
 * Puts a local file by SFTP into a remote folder, on its own thread.
 */
package edu.harvard.mgh.purcell.gplink.data;

import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.mainGUI.ErrorDialog;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.io.IOException;

import org.apache.log4j.Logger;

public class UploadFile extends Thread {
	private static Logger logger = Logger.getLogger(UploadFile.class);

	private MainFrame frame;
	private String localFile;
	private String remoteDir;
	private SshClient conn;

	public UploadFile(MainFrame frame, String localFile, String remoteDir, SshClient conn) {
		this.frame = frame;
		this.localFile = localFile;
		this.remoteDir = remoteDir;
		this.conn = conn;
	}

	public void run() {
		try {
			SftpClient sftp = conn.openSftpClient();
			sftp.put(localFile, DownloadFile.sftpPath(remoteDir) + "/" + GeneralUtil.fileName(localFile));
			sftp.quit();
		} catch (IOException e) {
			logger.error("(run) Can not upload " + localFile + ": " + e.getMessage());
			new ErrorDialog(frame, "Error uploading " + localFile + ".\nrun@UploadFile.java");
		}
	}
}
