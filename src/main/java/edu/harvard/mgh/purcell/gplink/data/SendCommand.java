/*
 * Runs one shell command on the project's SSH connection and keeps the lines of its standard
 * output. A dropped or missing connection is handed to Project.connectionLost, and the command
 * runs once more when that reconnected.
 */
package edu.harvard.mgh.purcell.gplink.data;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.connection.ChannelState;
import com.sshtools.j2ssh.session.SessionChannelClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SendCommand {
	private static Logger logger = Logger.getLogger(SendCommand.class);

	/** The lines the command printed, empty when it printed nothing or failed */
	public Vector<String> outputLines = new Vector<String>();
	private String cmd;
	private Project project;

	public SendCommand(String cmd, Project project) {
		this.cmd = cmd;
		this.project = project;
	}

	public void execute() {
		if (! run() && project.connectionLost()) {
			run();
		}
	}

	/** Returns false when the connection is missing or dropped */
	private boolean run() {
		outputLines.clear();
		SshClient conn = project.getConn();
		if (conn == null || ! conn.isConnected()) {
			logger.error("(execute) No connection for: " + cmd);
			return false;
		}
		try {
			SessionChannelClient session = conn.openSessionChannel();
			// The output is taken as it arrives: the channel's input stream drops what is still
			// queued once the end of the output has come in.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			session.bindOutputStream(out);
			session.executeCommand(cmd);
			session.getState().waitForState(ChannelState.CHANNEL_CLOSED);
			BufferedReader in = new BufferedReader(new StringReader(out.toString()));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				outputLines.add(line);
			}
			session.close();
		} catch (IOException e) {
			logger.error("(execute) Lost the connection running: " + cmd + " " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			logger.error("(execute) Interrupted running: " + cmd);
		}
		return true;
	}
}
