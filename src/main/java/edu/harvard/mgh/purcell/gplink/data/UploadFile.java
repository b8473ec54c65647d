/*
 * Puts a local file by SFTP into a remote folder, on its own thread.
 */
package edu.harvard.mgh.purcell.gplink.data;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.io.UnsignedInteger32;
import com.sshtools.j2ssh.sftp.FileAttributes;
import com.sshtools.j2ssh.sftp.SftpFileOutputStream;
import com.sshtools.j2ssh.sftp.SftpSubsystemClient;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.mainGUI.ErrorDialog;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Each upload is a thread the caller starts. It opens its own SFTP channel, writes one file, and
 * reports any failure in a dialog rather than to the caller.
 */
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
			// openSftp throws IOException when the channel or subsystem fails to start, which the
			// catch below turns into the error dialog.
			SftpSubsystemClient sftp = DownloadFile.openSftp(conn);
			// A new file is made rw-r--r--: given no mode, it would get no permissions at all
			FileAttributes mode = new FileAttributes();
			mode.setPermissions(new UnsignedInteger32(0644));
			// sftpPath makes a "~/" folder relative to the SFTP home, and fileName takes the part
			// after the last "/" or "\\". For example, "C:\\data\\a.ped" into "~/proj" opens
			// "proj/a.ped". OPEN_TRUNCATE empties an existing file first, so no tail of a longer
			// old copy is left.
			OutputStream out = new SftpFileOutputStream(sftp.openFile(DownloadFile.sftpPath(remoteDir) + "/" + GeneralUtil.fileName(localFile),
					SftpSubsystemClient.OPEN_WRITE | SftpSubsystemClient.OPEN_CREATE | SftpSubsystemClient.OPEN_TRUNCATE, mode));
			Files.copy(Paths.get(localFile), out);
			out.close();
			sftp.close();
		} catch (IOException e) {
			// The failure is logged and shown, and the thread then ends without rethrowing.
			logger.error("(run) Can not upload " + localFile + ": " + e.getMessage());
			new ErrorDialog(frame, "Error uploading " + localFile + ".\nrun@UploadFile.java");
		}
	}
}
