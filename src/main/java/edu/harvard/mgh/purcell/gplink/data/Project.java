/*
 * Holds the state of one open gPLINK project. That state is a local root folder, an optional
 * remote folder reached over an SSH connection, and an XML metafile document. The document's root
 * element stores settings as attributes, and its operation children store a command line, a
 * description and grouped input and output file elements. Opening goes through setLocalProject or
 * setRemoteFile, which call loadData to merge the global configuration, fetch and parse the
 * metafile or build a new one, then start an AutoUpdater and negotiate the lock file that decides
 * which instance may write. Most accessors read or write root-element attributes, so a document
 * must be loaded first. Saving goes through writeProjectInfo, and closeOldProject runs the
 * shutdown steps in a fixed order.
 */
package edu.harvard.mgh.purcell.gplink.data;

import com.sshtools.common.authentication.KBIRequestHandlerDialog;
import com.sshtools.common.authentication.PasswordAuthenticationDialog;
import com.sshtools.common.hosts.AbstractHostKeyVerification;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolException;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.KBIAuthenticationClient;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.transport.InvalidHostFileException;
import com.sshtools.j2ssh.transport.TransportProtocolException;

import edu.harvard.mgh.purcell.gplink.base_form.GeneralUtil;
import edu.harvard.mgh.purcell.gplink.mainGUI.ErrorDialog;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** <p>This class stores all the information of the project currently loaded into the
 * GUI.</p>
 * <ul>meta information including: </ul>
 * <li>The folder which contains the project file</li>
 * <li>The ssh connection information</li>
 * <li>The path to the PLINK install</li>
 * <li>The path to the HAPLOVIEW install</li>
 * <li>The path to the HAPLOVIEW process append text</li>
 * <li>The preferences</li>
 * <li>The data log file ({@link #projectInfo}</li>
 * 
 * <ul>It contains methods to:</ul>
 * <li>Load the project into memory</li>
 * <li>Save the project from memory</li>
 * <li>Load/Save the configuration file</li>
 * 
 * <ul>It handles all of the information regarding the metadata for the GUI</ul>
 * <li>The generation of the project data file {@link #projectInfo}</li>
 * <li>The calling of all the Search and Delete functions for the data file</li>
 * <li>Set/Get as many operations on the data file as possible</li>
 * 
 * @see edu.harvard.mgh.purcell.gplink.data.KeyWords
 * 
 * 
 */
public class Project extends KeyWords {

	/**
	 * One logger shared by all instances, used to trace entry into and exit from the
	 * project-loading and locking steps.
	 */
	private static Logger logger = Logger.getLogger(Project.class);
	

	/** The XML Document file which stores all the information about the actual tasks */
	private Document projectInfo;
	/** The location on the local filesystem which is considered the root */
	private File rootfolder;
	/** The location on the remote filesystem which is considered the root, "" is local */
	private String remotefolder;
	/** ssh information */
	private String host;
	/** ssh information */
	private String user;
	/** ssh information */
	private int port;
	/** flag if in browse mode */
	private boolean readonly;
	/** ssh connection information */
	private SshClient conn;
	/** fingerprint of a host key that nothing records, which the user must verify */
	private String unknownHostKey;
	

	/** access to ssh information */
	private String getUser() { return user; }
	/** access to ssh connection information */
	public SshClient getConn() { return conn; }
	/** access to ssh information */
	public String getHost() { return host; }
	/** access to ssh information */
	public int getPort() { return port; }
	/** getter for if the project is in browse only mode */
	public boolean getBrowse() { return readonly; }
	
	/** The parent frame */
	public MainFrame frame;
	
	/** The auto updater which keeps the project monitor up to date */
	public AutoUpdater gplinkLog;

	/** access to the auto updater setting */ 
	public String getUpdaterIncrament() { return projectInfo.getDocumentElement().getAttribute(UPDATE_KEY); } 
	/** access to the matadata version tag */
	public String getVersion() { return projectInfo.getDocumentElement().getAttribute(VS_KEY); }
	/** access to the file editor preference */
	public String getEditor() { return projectInfo.getDocumentElement().getAttribute(USER_EDITOR_KEY); }
	
	/** Returns the default editor based on the operating system */
	public String getDefaultEditor() {
		// Matches substrings of the os.name system property, checking both capitalisations. A name
		// containing "Window" selects the Windows editor, a name containing "Mac" selects the Mac
		// editor, and any other name, such as "Linux", falls through to the Linux default.
		if (System.getProperty("os.name").contains("window") || System.getProperty("os.name").contains("Window" )) {
			return WINDOW_DEFAULT_EDITOR;
		} else if (System.getProperty("os.name").contains("mac") || System.getProperty("os.name").contains("Mac")) {
			return MAC_DEFAULT_EDITOR;
		} else {
			return LINUX_DEFAULT_EDITOR;
		}
	}
	
	/** access to the plink path */
	public String getPlinkPath() { return projectInfo.getDocumentElement().getAttribute(PLINK_PATH_KEY); }
	/** access to the haploview path */
	public String getHaploviewPath() { return projectInfo.getDocumentElement().getAttribute(HAPLOVIEW_PATH_KEY); }
	/** access to the haploview append text */
	public String getHaploviewAppend() { return projectInfo.getDocumentElement().getAttribute(HAPLOVIEW_APPEND); }
	/** access to the current root */
	public File getRoot() { return rootfolder; }
	/** access to the current remote location, unless using case try using getRoot */
	public String getRemoteFile() {return remotefolder; } 
	/** access to the plink prefix */
	public String getPlinkPrefix() { return projectInfo.getDocumentElement().getAttribute(PLINK_PREFIX); }
	/** access to project name */
	public String getProjectName() { if (projectInfo == null) return ""; else return projectInfo.getDocumentElement().getAttribute(NAME_KEY); }
	

	/** setter for the updater increment, this also sets the value in the projectInfo */
	public void setUpdaterIncrament(String time_sec) { projectInfo.getDocumentElement().setAttribute(UPDATE_KEY, time_sec); }
	/** setter for the browse mode, this also updates the menu lock of the frame */
	public void setBrowse(boolean browse) { 
		// Both frame and menuStuff can still be null here, because the constructor calls setBrowse
		// before it assigns frame. The menu lock receives the negation of the flag, so entering
		// browse mode calls setMenuLock(false).
		if (frame != null && frame.menuStuff != null) {
			frame.menuStuff.setMenuLock(! browse);
		}
		// Assigned after the menu update. Every later lock query and write checks this flag
		// through getBrowse.
		readonly = browse;
	}
	/** setter for the ssh information */
	public void setHost(String h) { host = h; }
	/** setter for the ssh information */
	public void setUser(String u) {	user = u; }
	/** setter for the ssh information */
	public void setPort(int p) { port = p; }
	/** setter for the ssh connection */
	public void setConnection(SshClient c) { conn = c; }
	/** setter for the local root */
	public void setLocalRoot(File given) {
		// Only replaces the field. Loading the metafile is left to loadData, which callers invoke
		// after this.
		rootfolder = given;
	}
	/** setter for the plink path, this also sets the value in the projectInfo */
	public void setPlinkPath(String p) { projectInfo.getDocumentElement().setAttribute(PLINK_PATH_KEY, p); }
	/** setter for the haploveiw path, this also sets the value in the projectInfo */
	public void setHaploviewPath(String p) { projectInfo.getDocumentElement().setAttribute(HAPLOVIEW_PATH_KEY, p); }
	/** setter for the haploview append text, this also sets the value in the projectInfo */
	public void setHaploviewAppend(String s) { projectInfo.getDocumentElement().setAttribute(HAPLOVIEW_APPEND, s); }
	/** setter for the plink prefix, this also sets the value in the projectInfo */
	public void setPlinkPrefix(String p) { projectInfo.getDocumentElement().setAttribute(PLINK_PREFIX, p); }
	/** setter for the editor preference, this also sets the value in the projectInfo */
	public void setEditor(String s) { projectInfo.getDocumentElement().setAttribute(USER_EDITOR_KEY, s); }

	/**
	 * This method will set the root remote project. It is important to realize that
	 * this method should be the one called for all new project setting. If 
	 * null is passed to the local and "" is passed to the remote then the method
	 * will reset the remote settings and set the system to local only.
	 * @param localFile The file for where to store the remote information locally
	 * @param remoteFile The file the remote project information is stored
	 */
	public void setRemoteFile(File localFile, String remoteFile) {
		// Precondition: remoteFile must be non-null, because equals is called on it below. The
		// connection fields (conn, user, host, port) should already be set, since they are written
		// into the remote marker file.
		logger.info("(setRemoteFile) Start setting the remote project.");
		
		// Reset branch used by closeRemote. It clears both roots and returns before the connection
		// check, so it works after conn has been set to null.
		if (localFile == null && remoteFile.equals("")) {
			rootfolder = null;
			remotefolder = "";
			logger.info("(setRemoteFile) Setting null and empty values for remote project");
			return;
		}
		// A connection is required because isRemote only reports true when conn is non-null.
		// Without one, loadData and the lock calls below would treat the project as local.
		if (conn == null) {
			new ErrorDialog(frame,
			"No connection is initalized therefor I can not set the remote project file. \nsetRemoteFile@Project.java");
			logger.error("(setRemoteFile) Can not set the remote project with a null connection.");
			return;
		}
		
		// The roots are assigned before the marker is written, because the marker file goes into
		// getRoot().
		setLocalRoot(localFile);
		remotefolder = remoteFile;
		
		logger.info("(setRemoteFile) Save the remote configurations.");
		// The properties written here become the REMOTE_FILE marker in the local root. Its
		// existence is what isflaggedRemote and isRemote test, so it must be stored before
		// loadData runs.
		Properties config = new Properties();
		try {
			config.setProperty(REMOTE_PROJECT_KEY, remotefolder);
			config.setProperty(USER_KEY, this.getUser());
			config.setProperty(HOST_KEY, this.getHost());
			config.setProperty(PORT_KEY, Integer.toString(this.getPort()));
			FileOutputStream out = new FileOutputStream(new File(this.getRoot(), KeyWords.REMOTE_FILE));
			config.store(out, "gPLINK remote configuration");
			out.close();
		} catch (IOException e) {
			new ErrorDialog(frame, 
			"Error saving the remote configuration file. \nsetRemoteFile@Project.java");
		}
		
		logger.info("(setRemoteFile) Load the metafile");
		// With the marker in place, loadData takes its remote branches: it downloads the
		// configuration and the metafile over the connection before parsing.
		loadData();
		
		logger.info("(setRemoteFile) Start the auto updater.");
		// Any previous updater is cancelled so that two updaters never poll the same project.
		// Without a frame no updater is started.
		if (frame != null) {
			if (gplinkLog != null) {
				gplinkLog.cancel();
			}
			gplinkLog = new AutoUpdater(this);
		} else {
			gplinkLog = null;
		}
		
		logger.info("(setRemoteFile) Dealing with locking");
		// First takes the lock if it is free. The second test then catches a lock held by another
		// instance: not free and not ours.
		if (avalibleLock() && ! getBrowse()) {
			lockMeta();
		}
		
		/** Setting the project to browse only mode.*/
		if (! avalibleLock() && ! hasMetaLock() && ! getBrowse()) {
			// Stealing overwrites the lock file with our code. Declining, or closing the dialog,
			// switches to browse mode, in which every write path returns early.
			int choice = JOptionPane.showConfirmDialog(frame, 
		"Some other instance of gPLINK has the lock. Would you like to steal the lock to save the project information?\n If you don't then you will be unable to add any new operations. ",
		"Steal?",
			JOptionPane.YES_NO_OPTION);
			
			if (choice == JOptionPane.CLOSED_OPTION || choice == JOptionPane.NO_OPTION) {
				setBrowse(true);
			} else {
				lockMeta();
			}
		}
		
		// Reached even when the configuration store failed. The error dialog above is shown, but
		// the method does not return.
		logger.info("[setRemoteFile(File, String)] ...Exiting");
	}

	/**
	 * Before a write on the project information is done, if the system is remote
	 * a check is done.  Remote lock files support 2 tier locking, the keyword 
	 * in the lockfile can be either "gPLINK_LOCKED" or "gPLINK_UNLOCKED" for 
	 * locks by gPLINK processes, or any other terminal command to force an lock by
	 * of the code.  This method will read in code and return true only if the 
	 * lock matches the "gPLINK_LOCKED" for locks, or doesn't yet exists.
	 * @return True if the project isn't locked por purposed locks.
	 */
	public boolean avalibleLock () {
		// Browse mode never reports a free lock, so callers such as writeProjectInfo go on to
		// treat the project as read-only.
		if (getBrowse()) {
			logger.info("(avalibleLock) Browse mode active. No lock avaliable.");
			return false;
		}
		
		// Remote case: runs "less" on the remote lock file through SendCommand and takes only the
		// first output line. The path is passed through makeSpacesHard so that folders with spaces
		// reach the shell as one argument.
		if (isRemote()) {
			String cmd = "less " + 
			GeneralUtil.makeSpacesHard ( 
			getRemoteFile() + "/" + KeyWords.LOCK_FILE);
			SendCommand getLock = new  SendCommand(cmd, this);
			getLock.execute();
			Vector<String> output = getLock.outputLines;
			String remoteLock = null;
			// No output, or empty output, leaves remoteLock null, and a null lock counts as
			// available.
			if (output != null && output.size() >= 1)  {
				remoteLock = output.get(0);
			}
			logger.info("(avalibleLock) Current key is: " + KeyWords.LOCKED_CODE +
					"Remote lock reads: [" + remoteLock + "]");
			// A lock is unavailable only when the line contains LOCKED_BASE but is not exactly
			// LOCKED_CODE. A line equal to LOCKED_CODE counts as available, and so does a line
			// without LOCKED_BASE, including UNLOCKED_CODE if it lacks that base.
			if (remoteLock != null && ! remoteLock.equals(KeyWords.LOCKED_CODE) && 
					remoteLock.contains(KeyWords.LOCKED_BASE)) {
				return false;
			}
		} else {
			String localLock;
			try {
				// createNewFile only creates the lock file when it is absent and leaves existing
				// contents untouched, so the read below always has a file to open.
				new File(getRoot(), KeyWords.LOCK_FILE).createNewFile();
				localLock = "";
			} catch (IOException e){
				logger.error ("(avalibleLock) Error trying to create a local lock file!");
				new ErrorDialog (frame, 
					"Error ensuring local lock file exists.\n avaliableLock@Project.java");
				return false;
			}
			
			try {
				BufferedReader in = new BufferedReader(
					new FileReader (new File (getRoot(), KeyWords.LOCK_FILE)));
				// readLine returns null for a freshly created, empty file, which the test below
				// treats as available.
				localLock = in.readLine();
				in.close();
			} catch (IOException e) {
				logger.error("(avalibleLock) Can not read the local lock file!");
				new ErrorDialog(frame, "Error trying to read in local lock.\navalibleLock@Project.java");
				return false;
			}
			
			logger.info("(avalibleLock) Current key is: " + KeyWords.LOCKED_CODE +
			"Remote lock reads: [" + localLock + "]");
			// Applies the same rule as the remote branch to the first line of the local file.
			if (localLock != null && 
			! localLock.equals(KeyWords.LOCKED_CODE) && 
			localLock.contains(KeyWords.LOCKED_BASE)) {
				return false;
			}
			
		}
		
		// Reached when no foreign lock was seen, including the case where the lock is already
		// ours.
		return true;
	}
	
	/**
	 * Returns true only when the first line of the lock file is exactly LOCKED_CODE. Browse mode
	 * always yields false.
	 */
	public boolean hasMetaLock () {
		if (getBrowse()) {
			return false;
		}
		
		// Remote lookup reads the first line of the lock file the same way avalibleLock does.
		if (isRemote()) {
			
			
			String cmd = "less " + 
			GeneralUtil.makeSpacesHard ( 
			getRemoteFile() + "/" + KeyWords.LOCK_FILE);
			SendCommand getLock = new  SendCommand(cmd, this);
			getLock.execute();
			String remoteLock = null;
			Vector<String> output = getLock.outputLines;
			if (output != null && output.size() >= 1) {
				remoteLock = output.get(0);
			}
			logger.info("(hasMetaLock) Current key is: " + KeyWords.LOCKED_CODE +
				"Remote lock reads: [" + remoteLock + "]");
			// An exact match is required. A null line or any other text, including UNLOCKED_CODE,
			// means we do not hold the lock.
			if (remoteLock != null && remoteLock.equals(KeyWords.LOCKED_CODE)) {
				return true;
			} else {
				return false;
			} 

		} else {
			try {
				// If createNewFile returns true, the file did not exist and is now empty, so it
				// cannot hold our code. The method returns false without reading it.
				if (new File(getRoot(), KeyWords.LOCK_FILE).createNewFile()) {
					return false;
				}
			} catch (IOException e){
				logger.error ("(hasMetaLock) Error trying to create a local lock file!");
				new ErrorDialog(frame, "Error trying to create the local lock." +
					"\nhasMetaLock@Project.java");
				return false;
			}
			
			// The initial empty value is replaced by readLine, which yields null on an empty file.
			String localLock = "";
			try {
				BufferedReader in = new BufferedReader(
					new FileReader (new File (getRoot(), KeyWords.LOCK_FILE)));
				localLock = in.readLine();
				in.close();
			} catch (IOException e) {
				logger.error("(hasMetaLock) Error trying to read a local lock file!");
				new ErrorDialog(frame, "Error trying to read local project lock." +
					"\nhasMetaLock@Project.java");
				return false;
			}
			
			logger.info("(hasMetaLock) Current key is: " + KeyWords.LOCKED_CODE +
			"Remote lock reads: [" + localLock + "]");
			// The constant is the receiver of equals, so a null line simply compares as false.
			if (localLock != null && KeyWords.LOCKED_CODE.equals(localLock)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Writes LOCKED_CODE unconditionally. Whether taking the lock is allowed is decided by the
	 * callers, through avalibleLock and hasMetaLock or the user choosing to steal.
	 */
	public void lockMeta() {
			logger.info ("(lockMeta) Write to lock file: " + KeyWords.LOCKED_CODE);
			
			if (isRemote()) {
				
				// The shell ">" redirect replaces the whole remote file, so the lock holds a
				// single line afterwards.
				String cmd = "echo \"" +  KeyWords.LOCKED_CODE + "\" > " +
				GeneralUtil.makeSpacesHard ( 
				getRemoteFile() + "/" + KeyWords.LOCK_FILE);
				new SendCommand(cmd, this).execute(); 
			} else {
				try{
					// A FileWriter opened without append truncates the file, so the lock code
					// becomes the only line.
					BufferedWriter out = new BufferedWriter
							(new FileWriter (new File(getRoot(), LOCK_FILE)));
					out.write(KeyWords.LOCKED_CODE);
					out.newLine();
					out.close();
				} catch (IOException e) {
					logger.error("(lockMeta) Error writing to the local lock file.");
					new ErrorDialog (frame, "Error writing the lock file locally. " +
							"\nlockMeta@Project.java");
				}
			}
	}
	
	/**
	 * Mirror of lockMeta: it overwrites the same lock file, locally or remotely, with
	 * UNLOCKED_CODE.
	 */
	public void unlockMeta() {
		logger.info ("(lockMeta) Write to lock file: " + KeyWords.UNLOCKED_CODE);
		
		if (isRemote()){
			String cmd = "echo \"" +  KeyWords.UNLOCKED_CODE + "\" > " + 
				GeneralUtil.makeSpacesHard ( 
				getRemoteFile() + "/" + KeyWords.LOCK_FILE);
			new SendCommand(cmd, this).execute(); 
		} else {
			try{
				BufferedWriter out = new BufferedWriter(new FileWriter 
						(new File(getRoot(), KeyWords.LOCK_FILE)));
				// Truncating write, so hasMetaLock no longer sees LOCKED_CODE afterwards.
				out.write(KeyWords.UNLOCKED_CODE);
				out.newLine();
				out.close();
			} catch (IOException e) {
				logger.error("(lockMeta) Error writing to the local lock file.");
				new ErrorDialog(frame, "Error writing the lock file locally. " +
				"\nunlockMeta@Project.java");
			}
		}
	}

	public void closeRemote() {
		// Disconnects any live client before dropping the reference.
		if (conn != null) conn.disconnect();
		
		// With conn null, isRemote reports false from here on, whether or not the marker file is
		// still present.
		conn = null;
		// Takes the reset branch of setRemoteFile, which clears rootfolder and sets remotefolder
		// to "".
		setRemoteFile(null, "");
	}
	

	/**
	 * Host-key policy passed to SshClient.connect. A denied host or a changed key only raises a
	 * dialog, while a host with no recorded key is allowed once the user verifies it in connect.
	 */
	private class myHostKeyValidator extends AbstractHostKeyVerification {
		/**
		 * The superclass constructor may throw InvalidHostFileException, so creating this
		 * validator can fail inside connect's try block.
		 */
		public myHostKeyValidator() throws InvalidHostFileException {
			super(null);
		}
		/**
		 * Only informs the user. The callback adds no other handling.
		 */
		public void onDeniedHost(String host) throws TransportProtocolException {
			new ErrorDialog (frame, "Access to '" + host + "' is denied.\n" +
					"Verify the access granted/denied in the allowed hosts file."); 
		}
		/** A changed host key is refused, the host is not allowed */
		public void onHostKeyMismatch(String host, String allowedHostKey,
				String actualHostKey) throws TransportProtocolException {
			// Only reports the mismatch. Unlike onUnknownHost, it does not call allowHost.
			new ErrorDialog (frame, "The host key of '" + host + "' does not match the allowed host key.\n" +
					"The connection is refused.");
		}
		public void onUnknownHost(String host, String hostKeyFingerprint)
		throws TransportProtocolException {
			// A host with no recorded key passes the key exchange through allowHost, passing false
			// as the third argument; connect then asks the user before any credentials are sent.
			unknownHostKey = hostKeyFingerprint;
			allowHost(host, hostKeyFingerprint, false);
		}
	}
	
	/**
	 * Any existing connection is replaced by a new client. The method queries the server's
	 * authentication methods for user and tries keyboard-interactive if it is offered, otherwise
	 * password. It returns true only when authentication reaches COMPLETE; every failure path
	 * shows a dialog or logs and returns false, as does a host key that the user does not accept.
	 */
	public boolean connect() {
		boolean useKBI = false;

		// Disconnects the old client first so that a reconnect does not leave a second session
		// open.
		if (conn != null) conn.disconnect();

		conn = new SshClient();
		unknownHostKey = null;


		try {

			conn.connect(host, port, new myHostKeyValidator());
		} catch (NumberFormatException e) {
			// NumberFormatException is caught alongside I/O failures during connect and handled
			// the same way: a dialog, then false.
			logger.error("(connect) Can not establish a connection: NumberFormatException");
			new ErrorDialog(frame,
			". Error trying to establish connection.\nconnect:Project.java");
			return false;
		} catch (IOException e) {
			logger.error("(connect) Can not establish a connection: IOException " +
					e.getMessage() + "\n " + e.getStackTrace()[0].toString());
			new ErrorDialog(frame, "Error trying to establish ssh connection [" + user + "@" + host + ":" + port +
			"]. \n" + "connect:Project.java " + '\n' + e.getMessage());
			return false;
		}
		if (unknownHostKey != null && JOptionPane.showConfirmDialog(frame,
				"The host key of '" + host + "' is not known.\nIts fingerprint is " + unknownHostKey +
				".\nConnect anyway?", "Unknown Host", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			conn.disconnect();
			return false;
		}

		/* Get the available auth methods */
		try {
			// The method list depends on the user name, so user must be set before connect is
			// called.
			List<String> availableAuths = conn.getAvailableAuthMethods(this.user);
			String allOptions = "";
			for (String name : availableAuths) {
				allOptions += " [" + name + "]";
			}
			logger.info("(connect) We have the following auterization options:" + allOptions);

			// Keyboard-interactive is preferred whenever the server lists it. Otherwise the
			// password branch is used.
			if (availableAuths.contains("keyboard-interactive")) {
				useKBI = true;
			}
		} catch (IOException e2) { 
			logger.error("(connect) Can not establish ssh auth methods");
			new ErrorDialog (frame, "Error trying to establish ssh auth methods[" + user + "@" + host + ":" + port + "]. \n" + 
			"connect():Project.java");
			return false;
		}		

		// Starts as FAILED, so the result check below rejects the attempt unless authenticate
		// returns another state.
		int result = AuthenticationProtocolState.FAILED;

		/* Use keyboard interactive authentication */
		if (useKBI) {
			// The request handler dialog shows the server's prompts in a window owned by frame.
			KBIAuthenticationClient kbi = new KBIAuthenticationClient();

			/* Using the KBIRequestHandlerDialog class to handle the prompts from the
			 * server. */
			KBIRequestHandlerDialog dialog = new KBIRequestHandlerDialog (frame);

			// The handler must be attached before authenticate is called, because the server's
			// prompts are delivered through it.
			kbi.setKBIRequestHandler(dialog);
			kbi.setUsername(this.user);

			try {
				result = conn.authenticate(kbi);
			} catch (IOException e) { 
				logger.error("(connect) Can not authenticate (keyboard-interative) ssh connection [" + 
						user + "@" + host + ":" + port + "]. \n" );
				new ErrorDialog(frame,
				"Error trying to authenticate (keyboard-interative) ssh connection [" + user + "@" + host + ":" + port +
				"]. \n" + "launchLogin:ProjectDialog.java");
				return false;
			}
		}
		/* Use password authentication */
		else {
			// Password authentication gets its prompt from a dialog owned by frame.
			PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
			PasswordAuthenticationDialog dialog =  new PasswordAuthenticationDialog(frame);

			pwd.setUsername(this.user);
			try {
				// setAuthenticationPrompt can throw an AuthenticationProtocolException, which is
				// reported and turned into false.
				pwd.setAuthenticationPrompt(dialog);
			} catch (AuthenticationProtocolException e) {
				logger.error("(connect) Can not set authenticate prompt(password)[" + 
						user + "@" + host + ":" + port + "]. \n");
				new ErrorDialog(frame, "Can not set authenticate prompt(password)["
				+ user + "@" + host + ":" + port + "]. \n" + "launchLogin:ProjectDialog.java");
				return false;
			}

			try {
				// Blocks until the password exchange finishes and returns one of the
				// AuthenticationProtocolState values.
				result = conn.authenticate(pwd);
			} catch (IOException e) { 
				logger.error("(connect) Can not authenticate (password) ssh connection [" + 
						user + "@" + host + ":" + port + "]. \n" );
				new ErrorDialog(frame, "Error trying to authenticate (password) ssh connection [" + 
						user + "@" + host + ":" + port + "]. \n" + "launchLogin:ProjectDialog.java");
				return false;
			}
		}

		/* Check the result */
		if (result == AuthenticationProtocolState.FAILED) {
			// FAILED means the server rejected the credentials.
			logger.error("(connect) Error failure to establish ssh connection[" + 
					user + "@" + host + ":" + port + "].");
			new ErrorDialog(frame,"Error failure to establish ssh connection[" + 
					user + "@" + host + ":" + port +
			"]. \n" + "connect:Project.java");
			return false;
		} else if (result == AuthenticationProtocolState.PARTIAL) {
			// PARTIAL means the server wants further authentication. That is also treated as
			// failure, because this method runs only one method.
			logger.error("(connect) Error failure to establish full ssh connection[" + 
					user + "@" + host + ":" + port + "].");
			new ErrorDialog(frame,"Error failure to establish full ssh connection[" + 
					user + "@" + host + ":" + port +
			"]. \n" + "connect:Project.java");
			return false;
		} else if (result == AuthenticationProtocolState.COMPLETE) {
			logger.info("(connect) Auth complete!");
		} else {
			// Any other state is refused as well, with a log entry but no dialog.
			logger.error("(connect) Didn't complete authorization!");
			return false;
		}
		return true;
	}

	/**
	 * Automatically called when the connection is lost. It will help the user 
	 * reconnect or switch over to a browse only mode. 
	 * @return flag if the connection was sucessfully reestablished.
	 */
	public boolean connectionLost() {
		// Offers a reconnect. YES returns the result of connect(). NO or closing the dialog falls
		// to the else branch.
		int choice = JOptionPane.showConfirmDialog(frame, 
				"There is a problem with the connection.\nWould you like try to reconnect?",
				"Connection Error",
				JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION) {
			return connect();
		} else {
			// Declining enters browse mode and drops the connection, so isRemote reports false and
			// later writes are skipped.
			setBrowse(true);
			conn = null;
			return false;
		}
	}
	/**
	 * Before the full connection is establish this method checks to see if a 
	 * remote file has been selected.   This is needed to dowload the plink 
	 * information.
	 * @return if a remote file is selected yet
	 */
	public boolean isflaggedRemote () {
		// Only checks for the REMOTE_FILE marker in the local root. It can therefore be true
		// before a connection exists, which loadData relies on when choosing configuration values.
		if (getRoot() != null && new File(getRoot(), KeyWords.REMOTE_FILE).exists()) {
			return true;
		} else { return false; }
	}
	/**
	 *  After the full connection is established and a remote directory has been 
	 * selected then this method will reflect that.  This is the main way to 
	 * determine if the project is remote. 
	 * @return if a remote file has been selected
	 */
	public boolean isRemote () {
		// Needs all three: a root, a live connection, and the marker file. Most
		// remote-versus-local branches in this class use this test.
		if(getRoot() != null && conn != null && new File(getRoot(), KeyWords.REMOTE_FILE).exists() ) {
			return true;
		} else { return false; }
	}
	
	/**
	 * Switches to a purely local project. A null argument closes the current project instead.
	 */
	public void setLocalProject(File f) {
		logger.info("(setLocalProject) Entering set Local project");
		
		// closeRemote clears rootfolder through setRemoteFile, so any remote state is gone before
		// the new root is set.
		if (conn != null) closeRemote();
		/* Sometimes the flag is still set.  It really isn't possible to have both */
		new File(f, REMOTE_FILE).delete();
		
		// Close path used by closeOldProject: it drops the document and the root and stops the
		// updater without touching the lock file.
		if (f == null) {
			projectInfo = null;
			rootfolder = null;
			if (gplinkLog != null) gplinkLog.cancel();
			return;
		}
		
		// The root is set before loadData, which returns immediately when rootfolder is null.
		setLocalRoot(f);
		loadData();

		/* If we have a good root */
		if (f.isDirectory() && f.canWrite()) {
			// An updater is only started when there is a frame to update and loadData produced a
			// document. Any previous updater is cancelled first.
			if (frame != null && projectInfo != null) {
				if (gplinkLog != null) {
					gplinkLog.cancel();
				}
				gplinkLog = new AutoUpdater(this);
			} else {
				gplinkLog = null;
			}
			
			// Same take-or-steal lock sequence as setRemoteFile, applied to the local lock file.
			if (avalibleLock() && ! getBrowse()) {
				lockMeta();
			}
			
			/* If we don't have the lock and we don't want to steal the lock. */
			if (! avalibleLock() && ! hasMetaLock() && ! getBrowse()) {
				// Answering NO, or closing the dialog, switches to browse mode. YES overwrites the
				// lock with our code.
				int choice = JOptionPane.showConfirmDialog(frame, 
					"Some other instance of gPLINK has the lock. Would you like to steal the lock to save the project information?\n If you don't then you will be unable to add any new operations. ",
					"Steal?",
				JOptionPane.YES_NO_OPTION);
				
				if (choice == JOptionPane.CLOSED_OPTION || choice == JOptionPane.NO_OPTION) {
					setBrowse(true);
				} else {
					lockMeta();
				}
			}
		} else {
			/* Bad root. Just die */
			logger.error("(setLocalProject) Cannot set the local project to a non-directory or non-writable folder.");
			new ErrorDialog(frame, "Cannot set the local project to a non-directory or non-writable folder."+
				"\n setLocalProject()@Project.java");
		}
		
		logger.info("(setLocalProject) Exiting");
	}
	/** Gets the list of files in the root of where projectInfo is stored */
	public Vector<String> getFileList() {
		// Returns an empty vector when no project root is set.
		Vector<String> ans = new Vector<String> ();
		if(getRoot() == null) return ans;
		
		// Local case: lists the root folder and returns absolute paths of its direct entries.
		if (! isRemote()) {
			File [] temp = getRoot().listFiles();
			for (int i = 0; i < temp.length; i++) {
				ans.add(temp[i].getAbsolutePath());
			}
			return ans;
		}
		
		// Remote case: the result is whatever "ls" printed for the remote folder, one name per
		// line. These are plain names rather than absolute paths.
		String cmd = "ls " + GeneralUtil.makeSpacesHard(remotefolder);
		SendCommand getFiles = new  SendCommand(cmd, this);
		getFiles.execute();
		// The returned vector is SendCommand's own output list.
		ans = getFiles.outputLines;
		return ans;
	}

	


	/**
	 * Get the CLine used to run the operation by the operation name
	 * @param name Unique name by which the operation is referenced
	 */
	public String getOpCommand(String name) {
		// Walks only the direct children of the root element and returns the command line of the
		// first operation with the given name, or null when there is none.
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; index = index.getNextSibling()) {
			// The node-name check runs before the cast, so whitespace text nodes between
			// operations never reach the Element cast.
			if (index.getNodeName().equals(OP_KEY) && ((Element)index).getAttribute(NAME_KEY).equals(name)) {
				return ((Element)index).getAttribute(CLINE_KEY);
			}
		}
		return null;
	}
	
	/**
	 * Get the user discription of the operation by the operation name
	 * @param name Unique name by which the operation is referenced
	 */
	public String getOpDiscription(String name) {
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; index = index.getNextSibling()) {
			if (index.getNodeName().equals(OP_KEY) && ((Element)index).getAttribute(NAME_KEY).equals(name)) {
				// Returns the value of the operation's first child. addOperation sets the
				// description with setTextContent before appending any other child, so that first
				// child is the description text.
				return index.getFirstChild().getNodeValue();
			}
		}
		return null;
	}
	
	/**
	 * Get a list of all the names by which the operations are referenced
	 */
	public Vector<String> getAllOpName() {
		// Returns null, not an empty list, when no project is loaded.
		if (projectInfo == null) return null;
		Vector<String> ans = new Vector<String>();
		
		// Names are collected in document order, which is the order swapOp rearranges.
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; index = index.getNextSibling()) {
			if (index.getNodeName().equals(OP_KEY)) {
				ans.add(((Element)index).getAttribute(NAME_KEY));
			}
		}
		return ans;
	}
	
	/**
	 * Pulls out all infiles or outfiles for a given operation
	 * @param opName Unique name by which the operation is referenced
	 * @param inOut Either the infile or the outfile key
	 * @return 2 by n string array with file path and discription respectivly
	 */
	public String[][] getOpFiles(String opName, String inOut) {
		// Returns a 2×n array in which row 0 holds file name attributes and row 1 holds their
		// text. For example, outfiles "qc.log" described as "log" and "qc.hh" described as "" give
		// {{"qc.log","qc.hh"},{"log",""}}. The result is null when the operation or the requested
		// group is missing.
		String[][] ans = null;
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; index = index.getNextSibling()) {
			if (index.getNodeName().equals(OP_KEY)) {
				Element temp = (Element)index;
				if (temp.getAttribute(NAME_KEY).equals(opName)) {
					// Only the first child group whose node name equals inOut is read. The method
					// returns as soon as it has been read.
					Node index2 = index.getFirstChild();
					for (; index2 != null; index2 = index2.getNextSibling()) {
						if (index2.getNodeName().equals(inOut)) {
							Vector<String> fileNames = new Vector<String>();
							Vector<String> fileDisc = new Vector<String>();
							Node index3 = index2.getFirstChild();
							for (; index3 != null; index3 = index3.getNextSibling()) {
								if (index3.getNodeName().equals(KeyWords.FILE_KEY)) {
									fileNames.add(((Element)index3).getAttribute(KeyWords.NAME_KEY));
									fileDisc.add(index3.getTextContent());
								}
							}
							// A group with no file elements produces new String[2][0], so callers
							// can loop over row 0 without a null check.
							ans = new String[2][fileNames.size()];
							for (int i = 0; i < ans[0].length; i++) {
								ans[0][i] = fileNames.get(i);
								ans[1][i] = fileDisc.get(i);
							}
							return ans;
						}
					}
					// The operation was found, but it has no group of this type, so null is
					// returned.
					return ans;
				}
			}
		}
		return ans;
	}
	
	
	/**
	 * Builds either an empty project, when f is null, or loads f as a local project.
	 */
	public Project (File f, MainFrame mf) {
	
		// Runs before frame is assigned, so setBrowse skips the menu update.
		setBrowse(false);
		frame = mf;
		
		// setLocalProject needs frame to be set already, because it passes it to dialogs and
		// decides whether to start the updater.
		if (f != null) {
			setLocalProject(f);
		} else {
			rootfolder = null;
			projectInfo = null;
		}
	}

	/**
	 * This is to be called when the current session is about to end.  It 
	 * writes the projectInfo at the minimum and it release any locks 
	 * or connections held for this project.
	 */
	public void closeOldProject() {
		/** Stop the auto updater */
		if (gplinkLog != null) {
			// The updater is stopped first so that it cannot read or change the document while it
			// is saved and discarded.
			gplinkLog.cancel();
			gplinkLog = null;
		}
		
		/** Write the project information and release the lock */
		if (projectInfo != null && getRoot() != null) {
			// Writes to file with waitFlag true. For a remote project this waits for the upload to
			// finish before closeRemote disconnects below.
			writeProjectInfo (true, false, true);
			// The lock is only released if it is ours, so a lock stolen by another instance is
			// left in place.
			if (hasMetaLock())
				unlockMeta();
			// The document is dropped only after it has been written.
			projectInfo = null;
		}
		// frame must be non-null here: it is dereferenced without a check.
		frame.folderViewer.clearViewer();
		// Browse mode for the next project is taken from the menu's browse-only checkbox.
		setBrowse(frame.menuStuff.browseOnly.isSelected());
		// Disconnects and clears the remote settings before the local state is cleared.
		closeRemote();
		// The null argument takes the close path of setLocalProject.
		setLocalProject(null);
	}
	
	/**
	 * <p>Updates the project at the start to do two things:</p>
	 * <ol><li>If we are in remote mode it downloads the log files to the local directory</li>
	 * <li>It adds all the unknown files in the directory to the appropriate operations</li></ol>
	 */
	public void updateFiles(){
		// Default entry point: only log and status files missing locally are downloaded.
		updateFiles(false);
	}
	/**
	 * With forceUpdate true, every remote log and status file is downloaded again, even when a
	 * local copy exists.
	 */
	public void updateFiles(boolean forceUpdate){
		/** Return if the Doc can not be read */
		if (projectInfo == null) return;
		
		// Holds the log file names with ".log" removed. They are used below to recognise files
		// that belong to other operations.
		Vector<String> allLogRoots = new Vector<String>();
		/** All the files in the folder */
		Vector<String> allFiles = getFileList();
		// Remote paths to fetch, built as remotefolder + "/" + the ls entry.
		Vector<String> filesToDownload = new Vector<String>();
		
		/** Getting a list of all the plink log files */
		for (String files: allFiles) {
			// Only files ending in ".log" or OP_STATUS_EXT are considered. For example, "qc.log"
			// adds the root "qc", because the last four characters are dropped.
			if (files.endsWith(".log") || files.endsWith(OP_STATUS_EXT)) {
				String fileName = GeneralUtil.fileName(files);
				if (files.endsWith(".log")) 
					allLogRoots.add(fileName.substring(0, fileName.length() - 4));
				
				/** If it is remote and the file doesn't exists, get the file. */
				if (isRemote() && (! new File(getRoot(), fileName).exists()
					|| forceUpdate)) {
					// A file is queued when it is missing locally or a forced update was
					// requested.
					filesToDownload.add(remotefolder + "/" + files);
				}
			}
		}
		
		/** If it is remote, get the files */
		if (isRemote() && ! filesToDownload.isEmpty()) {
			// The download runs on its own thread and is not joined, so the files may still be
			// arriving while the loop below runs.
			DownloadFile getFiles = 
				new DownloadFile(filesToDownload, getRoot().getAbsolutePath(), getConn(), 
						frame, false);
			getFiles.start();
		}
		
		
		// For each operation, every folder entry named opName + "." that is not already listed is
		// added under its outfile group.
		for (Node opindex = projectInfo.getDocumentElement().getFirstChild(); 
			opindex != null; 
			opindex = opindex.getNextSibling()) {
			if (opindex.getNodeName().equals(KeyWords.OP_KEY)) {
				// Scans the operation's children for its outfile group, which is where the new
				// file elements are attached.
				Node folderIndex = opindex.getFirstChild();
				/** Find the outfile node to hang the new file on */
				while(folderIndex != null 
						&& ! folderIndex.getNodeName().equals(KeyWords.OUTFILE_KEY)) {
					folderIndex = folderIndex.getNextSibling();
				}
				// An operation without an outfile group aborts the whole update, so operations
				// later in the document are left unprocessed.
				if (folderIndex == null) {
					new ErrorDialog (frame, 
					"Error! Can't find outfile node while updating files.\n updateFiles@Project.java");
					return;
				}
				/** Find the root of all files associated with the operation */
				String opName = ((Element)opindex).getAttribute(NAME_KEY);
				// Existing outfile names are used below to skip files that are already recorded.
				String[][] outFiles = getOpFiles(opName, KeyWords.OUTFILE_KEY);
				
				/** Fill the set of all unassigned files */
				HashSet<String> filteredFiles = new HashSet<String>();
				// Names are reduced to short file names, the form addFile stores. The HashSet
				// drops duplicates.
				for(String file: allFiles) {
					file = GeneralUtil.fileName(file);
					if (file.startsWith(opName + ".")) filteredFiles.add(file);
				}
				
				/** Figure out the log files which belong to another task */
				Vector<String> temp = new Vector<String>();
				// Drops files that belong to a longer log root containing this operation's name.
				// With op "qc" and roots "qc" and "qc.missing", the files "qc.missing.log" and
				// "qc.missing.hwe" are removed, while "qc.log" stays.
				for (String file: filteredFiles) {
					for (String root: allLogRoots) {
						if (! opName.equals(root)
								&& root.contains(opName)
								&& new File(file).getName().startsWith(root + ".")) {
							temp.add(file);
						}
					}
				}
				// Removal happens after the loop, because removing from the set while iterating
				// over it would throw ConcurrentModificationException.
				for(String file: temp) {
					filteredFiles.remove(file);
				}
				
				/** Remove all the files that are already parts of the project monitor */
				if (outFiles[0].length >= 1) {
					// Both sides hold short names, so recorded outfiles match the filtered names
					// directly.
					for (int i = 0; i < outFiles[0].length; i++) {
						if (filteredFiles.contains(outFiles[0][i])) {
							filteredFiles.remove(outFiles[0][i]);
						}
					}
				} else {
					System.err.println("Problem updating files.");
				}
				/** Add all the filtered file to the operation */
				for(String s: filteredFiles) {
					// The remaining files are attached with an empty description. addFile adds a
					// newline text node before each new element.
					addFile(folderIndex, s, "");
				}
			}
		}
		
	}
	
	/**
	 * The top level and local log files are needed in order to configure
	 * the local and/or remote monitor.  It is imperative that there is attempt to 
	 * create a local copy of the log file
	 */
	private void loadData() {
		// Merges the global configuration, optionally overridden by remote settings, with the
		// project metafile. It then loads or creates the document and writes the configuration
		// values into its root attributes. The root must be set first.
		logger.info("[loadData()] Entering...");
		// Without a root there is nothing to load, and projectInfo keeps its previous value.
		if (rootfolder == null) return;
		
		/** Initialize the parser */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		// XML comments are dropped while parsing, so they are not written back out when the
		// document is saved.
		factory.setIgnoringComments(true); //ignore xml comments
		/** The metafile may come from a remote host, so no doctypes or external entities */
		try {
			// Refuses any DOCTYPE declaration. JAXP throws ParserConfigurationException when the
			// feature is unsupported, and in that case entity references are left unexpanded
			// instead.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}

		/** Get the parser instance */
		DocumentBuilder parser = null;
		
		/** First read in the config properties.  This is mainly to get the editor */
		logger.info("[loadData()] loading configs");
		// Global settings hold tool paths, the editor, the browse flag and four recent-project
		// slots.
		Properties localConfig = new Properties();
		// Looks in the working directory first, then in the user's home, and finally falls back to
		// defaults. configFile keeps the last path tried, and the recent-project list is stored
		// there later.
		File configFile = new File(System.getProperty("user.dir") + 
				File.separator + KeyWords.GLOBAL_CONFIG_FILE);

		
		/** The local configuration file */
		try {
			FileInputStream in = new FileInputStream(configFile);
			localConfig.load(in);
			in.close();
		} catch (Exception e1) {
			// Reached when the working-directory copy cannot be opened or read.
			configFile = new File(System.getProperty("user.home") + 
					File.separator + KeyWords.GLOBAL_CONFIG_FILE);
			try {
				FileInputStream in = new FileInputStream(configFile);
				localConfig.load(in);
				in.close();
			} catch (Exception e2) {
				// Defaults used when neither file is readable: the plink path is "plink", every
				// other value is empty, and browse mode is off.
				localConfig.setProperty(PLINK_PATH_KEY, "plink");
				localConfig.setProperty(PLINK_PREFIX, "");
				localConfig.setProperty(HAPLOVIEW_PATH_KEY, "");
				localConfig.setProperty(HAPLOVIEW_APPEND, "");
				localConfig.setProperty(USER_EDITOR_KEY, "");
				localConfig.setProperty(PROJECT1, "");
				localConfig.setProperty(PROJECT2, "");
				localConfig.setProperty(PROJECT3, "");
				localConfig.setProperty(PROJECT4, "");
				localConfig.setProperty(BROWSE_KEY, FALSE);
			}
		}
		
		/** If we have a remote files then try and download it.  This should be done
		 *  before we go through all the files to insure any lock remains correct */
		Properties remoteConfig = new Properties();
		
		// Remote case: fetches GLOBAL_CONFIG_FILE into the local root and joins the thread, so the
		// file is in place before it is read. An interrupt aborts loadData before any document is
		// loaded.
		if (isRemote()) {
			DownloadFile getConfig = 
				new DownloadFile(GLOBAL_CONFIG_FILE, 
						getRoot().getAbsolutePath(), getConn(), 
						frame, true);
			getConfig.start();
			try {
				getConfig.join();
			} catch (InterruptedException e) {
				new ErrorDialog (frame, 
				"Error waiting for configuration download thread. \n" +
				"loadData@Project.java");
				return;
			}
			/** Updating the remote config first to change the plink path for plink */
			
			try {
				// Reads the downloaded copy into a separate Properties object, so only selected
				// keys override the local values.
				FileInputStream in = new FileInputStream(new File(getRoot(), GLOBAL_CONFIG_FILE));
				remoteConfig.load(in);
				in.close();
			} catch (IOException e1) {
				// On a read failure the two plink keys are set to "". The fallback defaults used
				// later then no longer apply.
				if(remoteConfig.getProperty(PLINK_PATH_KEY) == null)
					remoteConfig.setProperty(PLINK_PATH_KEY, "");
				if(remoteConfig.getProperty(PLINK_PREFIX) == null)
					remoteConfig.setProperty(PLINK_PREFIX, "");
			}
		}
		
		/** Catching and adding configs that are missing */
		if (localConfig.getProperty(PROJECT1) == null) localConfig.setProperty(PROJECT1, "");
		// Fills any keys missing from an existing file, so the get().equals calls and the
		// attribute setters below never receive null.
		if (localConfig.getProperty(PROJECT2) == null) localConfig.setProperty(PROJECT2, "");
		if (localConfig.getProperty(PROJECT3) == null) localConfig.setProperty(PROJECT3, "");
		if (localConfig.getProperty(PROJECT4) == null) localConfig.setProperty(PROJECT4, "");
		if (localConfig.getProperty(HAPLOVIEW_PATH_KEY) == null) localConfig.setProperty(HAPLOVIEW_PATH_KEY, "");
		if (localConfig.getProperty(HAPLOVIEW_APPEND) == null) localConfig.setProperty(HAPLOVIEW_APPEND, "");
		if (localConfig.getProperty(PLINK_PATH_KEY) == null) localConfig.setProperty(PLINK_PATH_KEY, "plink");
		if (localConfig.getProperty(PLINK_PREFIX) == null) localConfig.setProperty(PLINK_PREFIX, "");
		if (localConfig.getProperty(USER_EDITOR_KEY) == null) localConfig.setProperty(USER_EDITOR_KEY, "");
		if (localConfig.getProperty(BROWSE_KEY) == null) localConfig.setProperty(BROWSE_KEY, FALSE);
		
		/** save to last project */
		if (! localConfig.get(PROJECT1).equals(rootfolder.getAbsolutePath())) {
			// Moves the current root to recent slot 1. From [A,B,C,D], opening C gives [C,A,B,D],
			// and opening a new E gives [E,A,B,C], which drops D. If the root is already slot 1,
			// nothing is stored.
			if (localConfig.get(PROJECT2).equals(getRoot().getAbsolutePath())) {
				localConfig.setProperty(PROJECT2, localConfig.getProperty(PROJECT1));
			} else if (localConfig.get(PROJECT3).equals(getRoot().getAbsolutePath())) {
				localConfig.setProperty(PROJECT3, localConfig.getProperty(PROJECT2));
				localConfig.setProperty(PROJECT2, localConfig.getProperty(PROJECT1));
			} else {
				localConfig.setProperty(PROJECT4, localConfig.getProperty(PROJECT3));
				localConfig.setProperty(PROJECT3, localConfig.getProperty(PROJECT2));
				localConfig.setProperty(PROJECT2, localConfig.getProperty(PROJECT1));
			}
			// Slot 1 always receives the current absolute root path at the end of the shuffle.
			localConfig.setProperty(PROJECT1, getRoot().getAbsolutePath());
			try {
				// Saved to the file that was last tried above, which may be the home copy even if
				// that file did not exist before.
				FileOutputStream out = new FileOutputStream(configFile);
				localConfig.store(out, "gPLINK global configuration");
				out.close();
			} catch (IOException e1) {
				new ErrorDialog(frame,"Error storing configuration file." +
				"\nloadData@Project.java");
			}
			// Refreshes the previous-projects menu from the reordered slots.
			if (frame != null && frame.menuStuff != null)
				frame.menuStuff.setPreviousProjects(localConfig);
		}
		logger.info("[loadData()] Done with configs");
		
		logger.info("[loadData()] Loading metafile");
		
		
		/** If we have a remote files then try and download it.*/
		File workinglog = new File (rootfolder.getAbsolutePath(), LOG_FILE);
		// The local copy is deleted before downloading. Whether the file exists afterwards then
		// reflects this download rather than an older copy, and that decides between parsing and
		// creating a new project.
		if (isRemote()) {
			if (workinglog.exists()){
				workinglog.delete();
			}
			// The metafile is fetched from the remote folder and joined, so the parse below sees
			// the finished file.
			DownloadFile getlog = 
				new DownloadFile(remotefolder + "/" + LOG_FILE,
						getRoot().getAbsolutePath(), getConn(), 
						frame, true);
			getlog.start();
			try {
				getlog.join();
			} catch (InterruptedException e) {
				new ErrorDialog (frame, 
				"Error waiting for metafile download thread. \n" +
				"loadData@Project.java");
				return;
			}
		}
		
		try {
			// A parser failure returns without a document. Callers that start the updater check
			// projectInfo for null.
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			new ErrorDialog(frame,"Error trying to create a new document builder."
				+ "\nloadData@Project.java");
			return;
		}
		
		/** Loading the configuration into a properties */
		Properties config = localConfig;
		
		// Uses the marker-file test, not isRemote. The remote tool settings override the local
		// ones on the same Properties object, and this happens after the recent-project store, so
		// these values are not saved to the global file.
		if (isflaggedRemote()) {
			/** overrid with any remote settings here.
			 * 
			 */
			logger.info("[loadData()] Replacing plink path");
			// Missing remote keys fall back to "plink" and "".
			config.setProperty(PLINK_PATH_KEY, remoteConfig.getProperty(PLINK_PATH_KEY, "plink"));
			config.setProperty(PLINK_PREFIX, remoteConfig.getProperty(PLINK_PREFIX, ""));
		}
		
		/** Creating the initial document from the parser */
		logger.info("[loadData()] Parsing metafile");
		
		/** save if fail to log and create a new meta file */
		if ( workinglog.exists() ) {
			
			/** Getting the log file to parse for the project information.  If not availible 
			 *  is a new project.
			 */
			try {
				// A parse or read failure shows a dialog and builds an empty project instead, so
				// operations recorded in the unreadable file are not loaded.
				projectInfo = parser.parse ( workinglog );
			} catch (SAXException e) {
				new ErrorDialog(frame,
				"Error trying to create project, can not parse log file.\n" + 
				" Creating new project, please import old operations.\n" +
				" loadData@Project.java");
				createNewProject(parser);
			} catch (IOException e) {
				new ErrorDialog(frame,
				"Error trying to create project, IOException.\n" + 
				" Creating newproject, please import old operations.\n" +
				" loadData@Project.java");
				createNewProject(parser);
			}
			// The version attribute is always overwritten with the running version, whether the
			// document was parsed or newly created.
			projectInfo.getDocumentElement().setAttribute(VS_KEY, MainFrame.VS);
		} else {
			// No metafile exists: a new project is started in this root.
			createNewProject(parser);
		}
		
		/** Now loading in the plink and the haploview path from the local config and
		 * the new abovewritten global config.  There may be multiple instances 
		 * of plink on the system.
		 */
		logger.info("[loadData()] setting configs");
		// The configuration values replace whatever the metafile stored in these root attributes.
		setPlinkPath(config.getProperty(PLINK_PATH_KEY));
		setPlinkPrefix(config.getProperty(PLINK_PREFIX));
		setHaploviewPath(config.getProperty(HAPLOVIEW_PATH_KEY));
		setHaploviewAppend(config.getProperty(HAPLOVIEW_APPEND));
		setEditor(config.getProperty(USER_EDITOR_KEY));
		// The browse flag comes from configuration. setBrowse also updates the menu lock when a
		// frame exists.
		setBrowse(config.getProperty(BROWSE_KEY).equals(TRUE));
		
		logger.info("[loadData()] checking homefile");
		/** If we have moved the project, replace the home path */
		if ((! isflaggedRemote() && 
				! projectInfo.getDocumentElement().getAttribute(HOME_KEY).equals(rootfolder.getAbsolutePath()))
				|| (isflaggedRemote() &&
						!projectInfo.getDocumentElement().getAttribute(HOME_KEY).equals(getRemoteFile()))) {
			// Triggered when the stored home differs from the current home: the absolute local
			// root for local projects, or the remote path for flagged remote ones.
			replaceHome();
		}
		logger.info("[loadData()] ...Exiting");
	}

	/**
	 * This method creates a new project from scratch with out an existing data
	 * file.
	 * @param parser
	 */
	private void createNewProject(DocumentBuilder parser) {
		// Starts an empty document and attaches a root element named "project". Its attributes are
		// the folder name, the running version and the home path.
		projectInfo = parser.newDocument();
		Element root = projectInfo.createElement("project");
		root.setAttribute(NAME_KEY, rootfolder.getName());
		root.setAttribute(VS_KEY, MainFrame.VS);
		// The home recorded is the remote path when the marker file exists, otherwise the absolute
		// local root. This is the same choice loadData uses when comparing homes.
		if (! isflaggedRemote()){
			root.setAttribute(HOME_KEY, rootfolder.getAbsolutePath());
		} else {
			root.setAttribute(HOME_KEY, getRemoteFile());
		}
		// The root must be attached before setUpdaterIncrament runs, because that setter writes
		// through getDocumentElement.
		projectInfo.appendChild(root);
		// The newline text node appended here is the root's first child in a new project.
		root.appendChild(projectInfo.createTextNode(String.format("%n")));
		// Every new project starts with the default update interval.
		setUpdaterIncrament(KeyWords.UPDATE_DEFAULT);
	}


	/**
	 * Will rename all the path information in the project file given a new home
	 * folder.
	 */
	public void replaceHome(){
		// Offers to rewrite stored file paths that sit directly in the old home folder so that
		// they point into the new one. If confirmed, it then records the new home and saves the
		// document.
		logger.info("[replaceHome()] Entering...");
		// The previous home is read before it is overwritten at the end of the method.
		String oldHome = projectInfo.getDocumentElement().getAttribute(HOME_KEY);
		String newHomeFolder;
		String newHome;
		// Remote homes are joined with "/". Local homes use the platform separator.
		if (isflaggedRemote()){
			newHome = getRemoteFile();
			newHomeFolder = newHome + "/";
		} else {
			newHome = rootfolder.getAbsolutePath();
			newHomeFolder = newHome + File.separator;
		}
		// The dialog has no parent window. Only YES proceeds, while NO or closing the dialog
		// leaves the document unchanged.
		int choice = JOptionPane.showConfirmDialog(null,
				"I detect a different path. Do you want to replace all instances of: \n[" + 
				oldHome + "] with [" + newHome + "]?\n" +
				"(Hint: if you have moved your folder select yes.)",
				"Replace?",
				JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.NO_OPTION) return;
		else if (choice == JOptionPane.YES_OPTION) {
			/** Traverse the tree in search of any files which need replacing */
			for (Node opIndex = projectInfo.getDocumentElement().getFirstChild(); opIndex != null;
			opIndex = opIndex.getNextSibling()) {
				// Visits every file element in each operation's infile and outfile groups.
				if (opIndex.getNodeName().equals(KeyWords.OP_KEY)) {
					for (Node groupIndex = opIndex.getFirstChild(); groupIndex != null; 
					groupIndex = groupIndex.getNextSibling()) {
						if (groupIndex.getNodeName().equals(KeyWords.INFILE_KEY)
								|| groupIndex.getNodeName().equals(KeyWords.OUTFILE_KEY)) {
							for (Node fileIndex = groupIndex.getFirstChild(); fileIndex != null; 
							fileIndex = fileIndex.getNextSibling()) {
								if (fileIndex.getNodeName().equals(KeyWords.FILE_KEY)) {
									// Rewrites only names that are exactly oldHome, one separator
									// and a short name. With old home "/data/old",
									// "/data/old/qc.log" becomes newHomeFolder + "qc.log", because
									// 9+1+6 equals 16. "/data/old/sub/qc.log" fails the length
									// test and is kept.
									String oldName = ((Element)fileIndex).getAttribute(KeyWords.NAME_KEY);
									String tempFileName = GeneralUtil.fileName(oldName);
									String newName = newHomeFolder + tempFileName; 
									// Short names stored by addFile do not start with the old
									// home, so they are left as they are.
									if (oldName.startsWith(oldHome) && 
											oldHome.length() + 1 + tempFileName.length() == oldName.length()){
										((Element)fileIndex).setAttribute(KeyWords.NAME_KEY, 
												newName);
									}
								}
							}
						}
					}		
				}
			}
			/** Update the home file */
			projectInfo.getDocumentElement().setAttribute(HOME_KEY, newHome);
			/** save any changes made to the document */
			writeProjectInfo(true, false, false);
		}
	}
	
	
	/**
	 * Finds the operation node with the given name.
	 * @param name Unique name by which the operation is referenced
	 * @return The operation node, or null if there is none
	 */
	private Node getOperation(String name) {
		/** Traversing the document looking for the information needed */
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; 
		index = index.getNextSibling()) {	
			// Returns the first operation with this name in document order, or null when there is
			// none.
			if (index.getNodeName().equals(OP_KEY) && ((Element)index).getAttribute(NAME_KEY)
					.equals(name)) {
				return index;
			}
		}
		return null;
	}
	/**
	 * This will swap the order of operations given by the two operations named
	 * by op1 and op2.
	 * @param op1
	 * @param op2
	 */
	public void swapOp(String op1, String op2) {
		// Both names must exist. A null node would make the replaceChild calls fail.
		Node firstNode = getOperation(op1);
		Node secondNode = getOperation(op2);
		
		// Deep clones are inserted because each original is still in the tree at its own position.
		// replaceChild returns the detached second node, which is then cloned into the first
		// position.
		secondNode = projectInfo.getDocumentElement().replaceChild(firstNode.cloneNode(true),
				secondNode);
		// After the swap both positions hold copies, so references to the old nodes no longer
		// point into the document.
		projectInfo.getDocumentElement().replaceChild(secondNode.cloneNode(true),
				firstNode);
	}
	
	
	
	/**
	 * Adds a file to a folder or file node.  Only the short file name is stored.
	 * @param parent The discription node we will add to
	 * @param name The file path name
	 * @param discription The short text discription
	 */
	void addFile(Node parent, String name, String discription) {
		// Short names let replaceHome and removeFile compare entries without full paths.
		name = GeneralUtil.fileName(name);
		// Only element nodes can take the new file element. Other nodes only raise a dialog.
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			if (name == null) {
				new ErrorDialog (frame, "Error trying to add a null operation name. \n" +
			"addFile@Project.java");
				return;
			}
			// A null description is stored as an empty text node.
			if (discription == null) discription = "";
			Element newFile = projectInfo.createElement(KeyWords.FILE_KEY);
			newFile.setAttribute(KeyWords.NAME_KEY, name);
			newFile.appendChild(projectInfo.createTextNode(discription));
			// A newline text node goes before each file element, so every file sits on its own
			// line when the document is written.
			parent.appendChild(projectInfo.createTextNode(String.format("%n")));
			parent.appendChild(newFile);
		} else {
			new ErrorDialog (frame, "We are trying to add a file to a node which can not " +
					"accept it.");
		}
	}

	/**
	 * Adds a file to the infile or outfile portion of the operation node.  
	 * @param opName Name of the operation
	 * @param fileType either INFILE_KEY or OUTFILE_KEY
	 * @param fileName File path name
	 * @param fileDisc	Short text discription
	 * @return If we found the operation then return true, else return false.
	 */
	public boolean addFile(String opName, String fileType, String fileName, String fileDisc) {
		// Adds the file to the first operation with this name that has a child group named
		// fileType. Returns false when no such pair exists.
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; 
		index = index.getNextSibling()) {
			/** Find the operation which matches */
			if (index.getNodeName().equals(KeyWords.OP_KEY) && opName.equals(
					((Element)index).getAttribute(KeyWords.NAME_KEY))) {
				/** Find the infiles or outfiles node */
				for (Node index2 = index.getFirstChild(); index2 != null; 
				index2 = index2.getNextSibling()) {
					// fileType is compared with element names, so it should be INFILE_KEY or
					// OUTFILE_KEY.
					if (index2.getNodeName().equals(fileType)) {
						addFile(index2, fileName, fileDisc);
						return true;
					}
				}
			}
		}
		// Reached when no operation named opName has a group of this type.
		return false;
	}

	/**
	 * If it finds a matching operation and file then the file is removed with
	 * no return. 
	 * @param operations A list of operations which will take into consideration
	 * @param filename	a list of filename which need to be removed
	 */
	public void removeFile(Vector<String> operations, Vector<String> filename) {
		// Removes every file element in the infile and outfile groups of the listed operations
		// whose name attribute is in filename. Because stored names are short, filename must
		// contain short names.
		Node index = projectInfo.getDocumentElement().getFirstChild();
		while(index != null) {
			// Operations are matched by exact name through contains on the given vector.
			if (index.getNodeName().equals(KeyWords.OP_KEY) && operations.contains(
					((Element)index).getAttribute(KeyWords.NAME_KEY))) {
				for (Node index2 = index.getFirstChild(); index2 != null; index2 = index2.getNextSibling()) {
					// Skips the description text and any other children that are not file groups.
					if (! index2.getNodeName().equals(INFILE_KEY) && ! index2.getNodeName().equals(OUTFILE_KEY)) {
						continue;
					}
					// The loop advances manually, because removing a node would break a for loop
					// that moves with getNextSibling.
					Node index3 = index2.getFirstChild();
					while (index3 != null) {
						if(!index3.getNodeName().equals(FILE_KEY) 
								|| ! filename.contains(((Element)index3).getAttribute(NAME_KEY))) {
							// Text nodes and non-matching files are skipped. The node-name test
							// runs before the Element cast.
							index3 = index3.getNextSibling();
							continue;
						}
						
						/** Keep the next sibling before the node is removed */
						Node temp = index3.getNextSibling();
						// The newline text node that addFile placed before the removed element
						// stays in the group.
						index2.removeChild(index3);
						index3 = temp;
					}
				}
			}
			index = index.getNextSibling();
		}
		return;
	}
	
	
	/**
	 * If it finds the matching file node then its discription is replaced.
	 * @param parent The parent, this can only be a file node or a folder note
	 * @param name The name
	 * @param discription The text discription
	 */
	void replaceFile(Node parent, String name, String discription) {
		// Only updates the description of the first matching file element. An absent file is not
		// added.
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			Node index = parent.getFirstChild();
			while(index != null) {
				// The name is compared with the stored attribute, which addFile reduced to a short
				// name.
				if (index.getNodeName().equals(KeyWords.FILE_KEY) && 
						((Element)index).getAttribute(KeyWords.NAME_KEY).equals(name)) {
					// The description text node is reused when present. If the element has no
					// children, one is created.
					if (index.getFirstChild() != null) {
						index.getFirstChild().setNodeValue(discription);
					} else {
						index.appendChild(projectInfo.createTextNode(discription));
					}
					// Stops after the first match, so duplicate names keep their old descriptions.
					return;
				}
				index = index.getNextSibling();
			}
		} else {
			System.err.println("We are trying to add a file to a node which can not " +
					"accept it.");
		}
	}
	
	
	/**
	 * Gets the user defined tag given the full file path. If a file is tagged as
	 * belonging to more than one item, only the first note attach will be given.
	 * @param fileName Full file path name
	 * @return User discription, or "" if there is no note attached. 
	 */
	public String getFolderFileNote(String fileName) {
		// Returns "" when no project is loaded.
		if (projectInfo == null) {
			System.err.println("We are trying to add a file to a node which can not " +
					"accept it.");
			return "";
		}
		// Notes are keyed by short file name, so callers may pass full paths.
		fileName = GeneralUtil.fileName(fileName);
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; 
				index = index.getNextSibling()) {
			/** The first folder node set */
			if (index.getNodeName().equals(KeyWords.FOLDER_KEY)) {
				for (Node index2 = index.getFirstChild(); index2 != null;
				index2 = index2.getNextSibling()) {
					// Only the first folder element is searched. Children are matched on
					// SHORT_NAME_KEY and the element's whole text content is returned.
					if (((Element)index2).getAttribute(KeyWords.SHORT_NAME_KEY).equals(fileName)) {
						return index2.getTextContent();
					}
				}
				// The folder was found but holds no note for this file.
				return "";
			}
		}
		return "";
	}
	
	
	/**
	 * Sets the short name of a folder file node.  This method doesn't ensure the 
	 * the size of the note.
	 * @param fileName Short file name
	 * @param fileDisc User defined discription
	 */
	public void setFolderFileNote(String fileName, String fileDisc) {
		// Does nothing but print to standard error when no project is loaded.
		if (projectInfo == null) {
			System.err.println("We are trying to add a file to a node which can not " +
					"accept it.");
			return;
		}
		// Reduced to the short name so that lookups through getFolderFileNote match.
		fileName = GeneralUtil.fileName(fileName);
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); index != null; 
				index = index.getNextSibling()) {
			/** The first folder node set */
			if (index.getNodeName().equals(KeyWords.FOLDER_KEY)) {
				for (Node index2 = index.getFirstChild(); index2 != null;
						index2 = index2.getNextSibling()) {
					// Replaces the first child with a new text node holding the description.
					if (((Element)index2).getAttribute(SHORT_NAME_KEY).equals(fileName)) {
						// An existing note is replaced as a whole. The description is stored as
						// given.
						index2.replaceChild(projectInfo.createTextNode(fileDisc), index2.getFirstChild());
						return;
					}
				}
				/** If we couldn't find a 	file node */
				Element newFile = projectInfo.createElement(FILE_KEY);
				newFile.setAttribute(KeyWords.SHORT_NAME_KEY, fileName);
				newFile.appendChild(projectInfo.createTextNode(fileDisc));
				index.appendChild(newFile);
				return;
			}
		}
		/** If we never find a folder then we need to add one */
		Element newFolder = projectInfo.createElement(FOLDER_KEY);
		// A newline is written before the new folder element so that it starts on its own line in
		// the saved file.
		projectInfo.getDocumentElement().appendChild(
				projectInfo.createTextNode(String.format("%n")));
		projectInfo.getDocumentElement().appendChild(newFolder);
		// The recursive call now finds the new folder and adds the file entry, so it recurses at
		// most once.
		setFolderFileNote(fileName, fileDisc);
	}
	
	
	/**
	 * Add a new opreation node.  This method requires a number of strings 
	 * to setup the node and then automaticlly adds a list of empty text elements.
	 * @param cline The Unique PLINK command line
	 * @param name The user defined name or unique program name
	 * @param discription User defined description
	 * @param input Input file paths
	 * @param inputDis Input file user descriptions
	 * @param output	Output file paths
	 * @param outputDis Output file descriptions
	 */
	public Element addOperation(String cline, String name, String discription, String[] input, 
			String [] inputDis, String[] output, String[] outputDis) {
		// Builds an operation element and appends it to the end of the root. The description text
		// comes first, then the infile group, then the outfile group, separated by newlines.
		Element newOp = projectInfo.createElement(KeyWords.OP_KEY);
		newOp.setAttribute(KeyWords.CLINE_KEY, cline);
		newOp.setAttribute(KeyWords.NAME_KEY, name);
		// Set before any child is appended, which keeps the description as the first child.
		// getOpDiscription and replaceOperation read it from there.
		newOp.setTextContent(discription);
		
		// Each group carries a fixed display name as its NAME_KEY attribute.
		Element infiles = projectInfo.createElement(KeyWords.INFILE_KEY);
		infiles.setAttribute(KeyWords.NAME_KEY, "Input Files");
		// inputDis must have at least as many entries as input, and outputDis at least as many as
		// output, because they are indexed in parallel.
		for (int i = 0; i < input.length; i++) {
			addFile(infiles, input[i], inputDis[i]);
		}
		// A newline is added before each group so that groups start on separate lines.
		newOp.appendChild(projectInfo.createTextNode(String.format("%n")));
		newOp.appendChild(infiles);
		
		Element outfiles = projectInfo.createElement(KeyWords.OUTFILE_KEY);
		outfiles.setAttribute(KeyWords.NAME_KEY, "Output Files");
		for (int i = 0; i < output.length; i++) {
			addFile(outfiles, output[i], outputDis[i]);
		}
		newOp.appendChild(projectInfo.createTextNode(String.format("%n")));
		newOp.appendChild(outfiles);
		
		/** Adding a new line at the end of the document */
		newOp.appendChild(projectInfo.createTextNode(String.format("%n")));
		
		// Appended last, so the new operation comes after all existing ones.
		projectInfo.getDocumentElement().appendChild(newOp);
		// Lets the running updater start tracking the new operation by name.
		if (gplinkLog != null){
			gplinkLog.addOp(name);
		}
		return newOp;
	}
	
	/**
	 * <p>Finds the operation with the oldname as its name and </p>
	 * <ol><li>Replaces the unique program name</li>
	 * <li>Replaces the discription</li>
	 * <li>Calls the replaceFile for all the arrays of input and output</li></ol>
	 * <p>Returns a referance to the new operations node in the projectInfo.  If the operation
	 * can't be found then return null</p>
	 * @param oldname The name of the operation to be replace
	 * @param cline The program name
	 * @param name The user defined name, needs to be unique
	 * @param discription User defined description
	 * @param input Input file paths
	 * @param inputDis Input file user descriptions
	 * @param output	Output file paths
	 * @param outputDis Output file descriptions
	 * @return The node that was replaced
	 */
	public Node replaceOperation(String oldname, String cline, String name, String discription, String [] input, 
			String [] inputDis, String[] output, String[] outputDis) {
		// Updates an existing operation in place and returns it, or returns null when the old name
		// is not found.
		Node index = projectInfo.getDocumentElement().getFirstChild();
		Element renewOp = null;
		// The scan does not stop at a match, so when several operations share oldname the last one
		// is updated.
		while(index != null) {
			if (index.getNodeName().equals(KeyWords.OP_KEY) && 
					((Element)index).getAttribute(KeyWords.NAME_KEY).equals(oldname)) {
				// The match is kept, and the scan continues to the end.
				renewOp = (Element)index;
			}
			index = index.getNextSibling();
		}
		if (renewOp == null) {
			System.err.println("Can't find the operation to replace.");
			return null;
		}
		
		// The rename happens in place. Other operations with the new name are not checked.
		renewOp.setAttribute(KeyWords.CLINE_KEY, cline);
		renewOp.setAttribute(KeyWords.NAME_KEY, name);
		// The description is the first child, as laid out by addOperation.
		renewOp.getFirstChild().setNodeValue(discription);
		// Only descriptions of files already present are changed, because replaceFile does not add
		// missing names.
		for (index = renewOp.getFirstChild(); index != null; index = index.getNextSibling()) {
			if (index.getNodeName().equals(KeyWords.INFILE_KEY)) {
				for (int i = 0; i < input.length; i++) {
					replaceFile(index, input[i], inputDis[i]);
				}
			}
			if (index.getNodeName().equals(KeyWords.OUTFILE_KEY)) {
				for (int i = 0; i < output.length; i++) {
					replaceFile(index, output[i], outputDis[i]);			
				}
			}
		}
		
		return renewOp;
	}
	
	/** Just finds and removes the operation with the matching name 
	 * Returns a referance to the removed operation, null if non found
	 * @param name unique name for the operation to delete.*/
	public Node removeOperation(String name){
		// Removes only the first operation with the name. removeChild returns the detached node,
		// which is then returned.
		for (Node index = projectInfo.getDocumentElement().getFirstChild(); 
		index != null; index = index.getNextSibling()) {
			if (index.getNodeName().equals(KeyWords.OP_KEY) && 
					((Element)index).getAttribute(KeyWords.NAME_KEY).equals(name)) {
				return projectInfo.getDocumentElement().removeChild(index);
			}
		}
		return null;
	}
	
	/**
	 * Writes the nodes to a file or to the console
	 * @param fileFlag does the process write to a file
	 * @param screenFlag Does the process write to the screen
	 * @param waitFlag Does the process wait for the remote upload to finish
	 */
	public void writeProjectInfo(boolean fileFlag, boolean screenFlag, boolean waitFlag) {
		
		/** Setting the project to browse only mode.*/
		if (! avalibleLock() && ! hasMetaLock() && ! getBrowse()) {
			// Same steal prompt as on load. Answering YES falls through to the unconditional
			// lockMeta below, which overwrites the other instance's lock.
			int choice = JOptionPane.showConfirmDialog(frame, 
		"Some other instance of gPLINK has the lock. Would you like to steal the lock to save the project information?\n If you don't then you will be unable to add any new operations. ",
		"Steal?",
			JOptionPane.YES_NO_OPTION);
			
			// NO or closing the dialog switches to browse mode, so the write below is skipped.
			if (choice == JOptionPane.CLOSED_OPTION || choice == JOptionPane.NO_OPTION) {
				setBrowse(true);
				frame.menuStuff.setMenuLock(! getBrowse());
			}
		}
		
		
		// In browse mode nothing is written or uploaded.
		if (getBrowse()) return;
		
		// Rewrites our lock code before every save. frame must be non-null from here on, because
		// menuStuff is dereferenced without a check.
		lockMeta();
		frame.menuStuff.setMenuLock(true);
		
		/** Creating the transformer generate to write to the file */
		TransformerFactory tFactory = TransformerFactory.newInstance();
		// A transformer created without a stylesheet copies the DOM unchanged into the output.
		Transformer transformer = null;
		try {
			transformer = tFactory.newTransformer();
		} catch (TransformerConfigurationException e1) {
			new ErrorDialog (frame, "Error trying to create transformer." +
			"\nwriteProjectInfo@Project.java");
			return;
		}
		
		/** A document is given to the transformer */
		DOMSource source = new DOMSource(projectInfo);
		
		// Console output is independent of file output. A failure here returns before the file is
		// written.
		if (screenFlag) {
			StreamResult result = new StreamResult(System.out);
			/** Outputing to the console */
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				new ErrorDialog(frame,
				"Error trying to transform source to"  +
				"console.\n writeProjectInfo@Project.java");
				return;
			}
		}
		// The metafile is written into the local root in every case. For a remote project it is
		// then uploaded from there.
		if (fileFlag) {
			StreamResult ofile = null;
			try {
				// FileWriter truncates the existing metafile before the transform writes the new
				// content.
				ofile = new StreamResult(new FileWriter(
						new File(rootfolder, LOG_FILE)));
			} catch (IOException e) {
				new ErrorDialog(frame,
				"Error trying to create file stream." +
				"\nwriteProjectInfo@Project.java");
				return;
			}
			try {
				transformer.transform(source, ofile);
			} catch (TransformerException e) {
				new ErrorDialog(frame,
				"Error trying to transform source to" +
				"file stream.\n writeProjectInfo@Project.java");
				return;
			} finally {
				try {
					ofile.getWriter().close();
				} catch (IOException e) {
					new ErrorDialog(frame,
					"Error trying to close file stream." +
					"\nwriteProjectInfo@Project.java");
				}
			}
		}
		// Uploads the local metafile into the remote folder on its own thread.
		if (isRemote()) { 
			UploadFile uploader = new UploadFile (frame, getRoot().getAbsolutePath() +
					File.separator + LOG_FILE, remotefolder, getConn());
			uploader.start();
			// With waitFlag the caller blocks until the upload ends. An interrupt is ignored, and
			// the method returns without the upload finishing.
			if (waitFlag) try {
				uploader.join();
			} catch (InterruptedException e) {	}
		}
	}

	/**
	 * Produces an HTML summary file, a console listing, or both. Each lists every operation with
	 * its description, command line and files.
	 */
	public void writeOperations(boolean fileFlag, boolean screenFlag) {
		if (fileFlag) {
			// The timestamp pattern gives year, abbreviated month, day, hour, minute and second
			// joined by dashes. Each summary therefore gets a new file name, unless two are
			// written in the same second.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss");
			Date date = new Date();
			// The summary is written into the local root. OP_SUM_FILE is the file-name prefix.
			File outputFile = new File(getRoot(), OP_SUM_FILE + dateFormat.format(date) + ".html");
			
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
				out.write("<html><title>" + getProjectName() + "</title><body>");
				out.write("<h2>" + getProjectName() + "</h2>");
				out.write("<h3>Timestamp: " + dateFormat.format(date) + "</h3>");
				out.write("<h3>local project file location: " + getRoot() + "</h3>");
				// The remote location is only listed when the marker file exists.
				if (isflaggedRemote()){
					out.write("<h3>remote project file location: " + getRemoteFile() + "</h3>");
				}
				out.newLine();
				out.write("<ul>");
				// Operations appear in document order, as returned by getAllOpName.
				for(String opName: getAllOpName()) {
					out.write("<li>");
					out.write(opName + ": " + getOpDiscription(opName));
					out.newLine();
					out.write("<ul>");
					out.write("<li>" +  getOpCommand(opName) + "</li>");
					out.newLine();
					String [][] infiles = getOpFiles(opName, INFILE_KEY);
					out.write("<li>INFILES<ul>");
					out.newLine();
					for(int i = 0; i < infiles[0].length; i++) {
						out.write("<li>" + infiles[0][i] + ": "
								+ getFolderFileNote(GeneralUtil.fileName(infiles[0][i])) + "; " + 
								infiles[1][i] + "</li>");
						out.newLine();
					}
					out.write("</ul></li>");
					String [][] outfiles = getOpFiles(opName, OUTFILE_KEY);
					out.write("<li>OUTFILES<ul>");
					out.newLine();
					for(int i = 0; i < outfiles[0].length; i++) {
						// Status files are left out of the HTML outfile list. The console listing
						// below still prints them.
						if (! outfiles[0][i].endsWith(OP_STATUS_EXT)) {
							out.write("<li>" + outfiles[0][i] + ": "
									+ getFolderFileNote(GeneralUtil.fileName(outfiles[0][i])) + "; " +
									outfiles[1][i] + "</li>");
							
							out.newLine();
						}
					}
					out.write("</ul></li>");
					out.write("</ul>");
					out.write("</li>");
					out.newLine();
				}
				out.write("</ul>");
				out.newLine();
				out.write("</body></html>");
				out.close();
			} catch(IOException e){
				new ErrorDialog(frame, "Error trying to write the operations " +
				"\nsummary.\n writeOperations@Project.java");
			}
			// The summary is uploaded to the remote folder when the project is remote and not in
			// browse mode. The upload thread is not joined.
			if (isRemote() && ! getBrowse()) {
				new UploadFile(frame, outputFile.getAbsolutePath(), getRemoteFile(), getConn()).start();
			}		
		}
		// The console listing prints file names with their descriptions only, without the folder
		// notes used in the HTML.
		if (screenFlag) {
			System.out.println(getProjectName());
			System.out.println();
			// Uses the same per-operation lookups as the HTML branch.
			for(String opName: getAllOpName()) {
				System.out.print(opName + ": " + getOpDiscription(opName));
				String [][] infiles = getOpFiles(opName, INFILE_KEY);
				System.out.println("INFILES");
				for(int i = 0; i < infiles[0].length; i++) {
					System.out.println(infiles[0][i] + ": " + infiles[1][i]);
				}
				String [][] outfiles = getOpFiles(opName, OUTFILE_KEY);
				System.out.println("OUTFILES");
				for(int i = 0; i < outfiles[0].length; i++) {
					System.out.println(outfiles[0][i] + ": " + outfiles[1][i]);
				}
				System.out.println();
			}
		}
	}
}
