/*
 * Opens a window whose construction first runs a blocking SSH exchange. It reads a host name from
 * standard input, connects with console-based known-host checking, and authenticates by password
 * through a Swing prompt dialog. It then runs ls on the remote host and echoes the output to
 * standard output before disconnecting. Only after that does the constructor add the text area,
 * and main packs and shows the frame.
 */
package rensaRel;

import com.sshtools.common.authentication.PasswordAuthenticationDialog;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.ConsoleKnownHostsKeyVerification;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TerminalFrame extends JFrame {
	/**
	 * Static reader over standard input, shared by every instance; it supplies the host name line.
	 */
	private static BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in));
	
	JTextArea display;
	
	private void getConnection(){
		SshClient ssh = new SshClient();
		try {
		  // Prompt the user for a hostname and then create a new SSH connection
		  System.out.print("Host to connect: ");
		  String hostname = reader.readLine();
		  
		  ssh.connect(hostname, new ConsoleKnownHostsKeyVerification());
		  PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
		  // The prompt dialog is owned by this frame and is what the password client uses to ask
		  // for credentials.
		  PasswordAuthenticationDialog dialog=new PasswordAuthenticationDialog(this);
		  pwd.setAuthenticationPrompt(dialog);
		  
		  // Try the authentication
		  int result = ssh.authenticate(pwd);
		  
		  // Evaluate the result
		  
		  if (result == AuthenticationProtocolState.FAILED) {
		   System.out.println("The authentication failed");
		  }
		  if (result == AuthenticationProtocolState.PARTIAL) {
		   System.out.println("The authentication succeeded but another"+
		             "authentication is required");
		  }
		  if (result == AuthenticationProtocolState.COMPLETE) {
		   System.out.println("The authentication is complete");
		  } else {
		   ssh.disconnect();
		   return;
		  }
		  
		  SessionChannelClient session = ssh.openSessionChannel(); 

		  session.executeCommand("ls");
		  
		  InputStream in = session.getInputStream();
		  byte[] buffer = new byte[255];
		  
		  int read = 0;
		  
		  // Reads chunks of up to 255 bytes until read returns -1 at end of stream, or 0; each
		  // chunk is decoded with the default charset and printed on its own line.
		  while ((read = in.read(buffer)) > 0) { 
		    String out = new String(buffer, 0, read);
		    System.out.println(out); 
		  }
		  session.close();
		  ssh.disconnect();
		  return;
		} catch (Exception e) {
		  e.printStackTrace();
		  ssh.disconnect();
		}
	}

	public TerminalFrame() {
		super("Terminal");
		// Setting the com.sshtools logger to FATAL hides that library's messages below the fatal
		// level.
		Logger logger = Logger.getLogger("com.sshtools");
		logger.setLevel(Level.FATAL);
		
		display = new JTextArea(10,80);
		getConnection();
		getContentPane().add(display);
	 }

	public static void main(String[] args) {
	// Construction blocks until the SSH exchange finishes, and only then is the frame packed and
	// shown.
	TerminalFrame tester = new TerminalFrame();
	tester.pack();
	tester.setVisible(true);
	 }
	

}
