/*
 * Tests the project code and its Swing dialogs against a live SSH host, using a fresh remote
 * folder for each test whose name holds a space. Each test sets a fresh config, makes a local
 * folder and connects a plain shell Project; the shell helper runs commands through it to set up
 * files on the host and check results. Dialogs that block a call, such as the host-key and
 * password prompts, get their answers as futures made before that call, which Gui.done awaits
 * after it. Only the host settings are static; the folder names and shell connection are made anew
 * for each test.
 */
package edu.harvard.mgh.purcell.gplink;

import static org.junit.Assert.*;

import edu.harvard.mgh.purcell.gplink.data.DownloadFile;
import edu.harvard.mgh.purcell.gplink.data.KeyWords;
import edu.harvard.mgh.purcell.gplink.data.Project;
import edu.harvard.mgh.purcell.gplink.data.SendCommand;
import edu.harvard.mgh.purcell.gplink.data.UploadFile;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the SSH host of scripts/ssh-host.sh, named by the ssh.* settings. */
public class RemoteProjectTest {
	/**
	 * Each setting can be overridden as a system property, for example -Dssh.port=2222.
	 */
	private static final String HOST = System.getProperty("ssh.host", "localhost");
	private static final String PORT = System.getProperty("ssh.port", "22");
	private static final String USER = System.getProperty("ssh.user", "gplinktest");
	private static final String PASSWORD = System.getProperty("ssh.password", "gplinktest");

	/** A new folder with a space in the test account's home, as the shell names it */
	private String remote = "~/gplink test " + System.nanoTime();
	/**
	 * Quotes all but the leading ~/ so the shell still expands the home folder but keeps the
	 * space: ~/gplink test 123 becomes ~/'gplink test 123'. Shell commands use this form; the
	 * dialogs take remote as it is.
	 */
	private String quoted = "~/'" + remote.substring(2) + "'";
	private File local;
	private Project shell;

	@Before
	public void setUp() throws Exception {
		Gui.freshConfig();
		local = Gui.folder();
		// The shell connection must exist before the folder is made, since every shell call runs
		// through it.
		shell = connect(PORT);
		shell("mkdir -p " + quoted);
	}

	@After
	public void tearDown() {
		Gui.closeAll();
	}

	/**
	 * The answers are set up before connect, which blocks until the host-key and password prompts
	 * are handled; connect must return true.
	 */
	private static Project connect(String port) throws Exception {
		Project p = new Project(null, null);
		p.setHost(HOST);
		p.setUser(USER);
		p.setPort(Integer.parseInt(port));
		CompletableFuture<Void> password = login(PASSWORD);
		assertTrue(p.connect());
		Gui.done(password);
		return p;
	}

	/** Accepts the host's key, then gives the password */
	private static CompletableFuture<Void> login(String password) {
		// The returned future completes only once both prompts have been answered.
		return CompletableFuture.allOf(Gui.answer("Unknown Host", "Yes"), Gui.answer("Password Authentication", "OK", password));
	}

	/**
	 * Runs the command and returns its output lines; callers such as lock take get(0), so they
	 * need at least one line.
	 */
	private Vector<String> shell(String cmd) {
		SendCommand command = new SendCommand(cmd, shell);
		command.execute();
		return command.outputLines;
	}

	/**
	 * Returns the lock file's first line, which tests compare with the locked and unlocked codes.
	 */
	private String lock() {
		return shell("cat " + quoted + "/" + KeyWords.LOCK_FILE).get(0);
	}

	/** Opens the project from the menu's dialog, as a user does */
	private MainFrame openRemote() throws Exception {
		MainFrame frame = Gui.start();
		Gui.press(frame.menuStuff, "Open Project...");
		Window dialog = Gui.window("Open Project");
		fill(dialog);
		// Made before OK is pressed, because pressing OK starts the connection that raises the
		// prompts.
		CompletableFuture<Void> password = login(PASSWORD);
		Gui.press(dialog, "OK");
		Gui.done(password);
		return frame;
	}

	/**
	 * The port field is found by its default text 22; every later find asks for an empty field,
	 * and a filled field no longer matches, so the array must follow the dialog's field order:
	 * local folder, host, user, remote folder.
	 */
	private void fill(Window dialog) {
		Gui.find(dialog, JTextComponent.class, "22").setText(PORT);
		for (String text : new String[] {local.getPath(), HOST, USER, remote}) {
			Gui.find(dialog, JTextComponent.class, "").setText(text);
		}
	}

	@Test
	public void terminalFramePrintsTheRemoteListing() throws Exception {
		// Creates a file in the home folder whose name has no space and takes its end from the
		// folder's number, so the listing can be searched for it.
		shell("touch ~/listed" + remote.substring(15));
		// The two lines the terminal reads from standard input: the host, then yes.
		byte[] typed = (HOST + "\nyes\n").getBytes();
		System.setIn(new InputStream() {
			int pos;
			public int read() {
				return pos < typed.length ? typed[pos++] : -1;
			}
			public int read(byte[] b, int off, int len) {
				// one line per read, as a terminal gives it
				if (pos >= typed.length) return -1;
				int n = 0;
				while (n < len && pos < typed.length && (n == 0 || typed[pos - 1] != '\n')) b[off + n++] = typed[pos++];
				return n;
			}
		});
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures everything printed, with autoflush so it is in the buffer before the check.
		System.setOut(new PrintStream(printed, true));
		try {
			CompletableFuture<Void> password = Gui.answer("Password Authentication", "OK", USER, PASSWORD);
			// Runs on its own thread so this one stays free to answer the password prompt and wait
			// for the Terminal window.
			new Thread(() -> rensaRel.TerminalFrame.main(new String[0])).start();
			Gui.done(password);
			Gui.window("Terminal");
		} finally {
			// Restored in finally so later tests print to the console even if a wait fails.
			System.setOut(console);
		}
		// each chunk read is printed on its own line
		assertTrue(printed.toString(), printed.toString().replace(System.lineSeparator(), "").contains("listed" + remote.substring(15)));
	}

	@Test
	public void remoteProjectIsOpenedSavedAndClosedOnTheHost() throws Exception {
		MainFrame frame = openRemote();
		Project p = frame.project;
		assertTrue(p.isRemote());
		// Opening marks the local folder as remote, writes the locked code on the host and makes
		// one log file there.
		assertTrue(new File(local, KeyWords.REMOTE_FILE).exists());
		assertEquals(KeyWords.LOCKED_CODE, lock());
		assertEquals(1, shell("ls " + quoted + "/" + KeyWords.LOG_FILE).size());
		p.addOperation("plink --bfile data --missing", "qc", "missing rates", new String[0], new String[0], new String[0], new String[0]);
		Gui.press(frame.menuStuff, "Save Project");
		assertTrue(String.join("", shell("cat " + quoted + "/" + KeyWords.LOG_FILE)).contains("plink --bfile data --missing"));
		Gui.press(frame.menuStuff, "Close Project");
		// Closing must put the unlocked code back in the lock file.
		assertEquals(KeyWords.UNLOCKED_CODE, lock());
		// Reopening reads the host's metafile back
		frame = openRemote();
		// The description is compared after trim, ignoring surrounding whitespace.
		assertEquals("missing rates", frame.project.getOpDiscription("qc").trim());
	}

	@Test
	public void foreignRemoteLockAsksToSteal() throws Exception {
		// A locked line with another owner's name after the prefix; answering Yes to Steal? must
		// leave this session's locked code.
		shell("echo gPLINK_LOCKED_another > " + quoted + "/" + KeyWords.LOCK_FILE);
		CompletableFuture<Void> steal = Gui.answer("Steal?", "Yes");
		openRemote();
		Gui.done(steal);
		assertEquals(KeyWords.LOCKED_CODE, lock());
	}

	@Test
	public void remoteFileChooserPutsTheChosenPathIntoItsTarget() throws Exception {
		// Makes a subfolder, an ordinary file and an executable, for the chooser's three kinds of
		// entry.
		shell("mkdir -p " + quoted + "/inner && touch " + quoted + "/plain " + quoted + "/run && chmod +x " + quoted + "/run");
		MainFrame frame = Gui.start();
		Gui.press(frame.menuStuff, "Open Project...");
		Window dialog = Gui.window("Open Project");
		fill(dialog);
		// Cleared first so the final check shows Open wrote the chosen path.
		JTextField target = Gui.find(dialog, JTextField.class, remote);
		target.setText("");
		CompletableFuture<Void> password = login(PASSWORD);
		Gui.press(dialog, "Browse");
		Gui.done(password);
		Window chooser = Gui.window("Choose Remote File");
		JList<?> list = Gui.find(chooser, JList.class, null);
		// The chooser lists the test folder as its name plus a slash, for example gplink test
		// 123/.
		String entry = remote.substring(2) + "/";
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(entry, false));
		assertEquals(remote, Gui.find(chooser, JTextField.class, remote).getText());
		// into the directory, and Back
		SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
		assertEquals("inner/", list.getModel().getElementAt(0));
		// an ordinary file, and a double-clicked executable, give their own paths
		JTextField info = Gui.find(chooser, JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue("plain", false));
		assertEquals(remote + "/plain", info.getText());
		SwingUtilities.invokeAndWait(() -> {
			// Executables are listed with a trailing *, which the path in the info field leaves
			// out.
			list.setSelectedValue("run*", false);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		assertEquals(remote + "/run", info.getText());
		// Back returns to the home listing, where the test folder is selected again for Open.
		Gui.press(chooser, "Back");
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(entry, false));
		Gui.press(chooser, "Open");
		assertEquals(remote, target.getText());
		assertFalse(chooser.isShowing());
		// Cancel leaves the target as it is
		password = login(PASSWORD);
		Gui.press(dialog, "Browse");
		Gui.done(password);
		chooser = Gui.window("Choose Remote File");
		Gui.press(chooser, "Cancel");
		assertFalse(chooser.isShowing());
		assertEquals(remote, target.getText());
	}

	@Test
	public void remoteLogsAreDownloadedAndTheSummaryUploaded() throws Exception {
		// Empty files that updateFiles should find as output of the qc operation.
		shell("touch " + quoted + "/qc.log " + quoted + "/qc" + KeyWords.OP_STATUS_EXT);
		Project p = openRemote().project;
		p.addOperation("plink --missing", "qc", "missing", new String[0], new String[0], new String[0], new String[0]);
		p.updateFiles();
		// Polls until both files have arrived in the local folder.
		Gui.until(() -> new File(local, "qc.log").exists() && new File(local, "qc" + KeyWords.OP_STATUS_EXT).exists());
		// Both downloaded files count among the operation's output files.
		assertEquals(2, p.getOpFiles("qc", KeyWords.OUTFILE_KEY)[0].length);
		p.writeOperations(true, false);
		// The summary upload is polled for, as it completes after writeOperations returns.
		Gui.until(() -> shell("ls " + quoted).toString().contains(KeyWords.OP_SUM_FILE));
	}

	@Test
	public void transfersDoNotUseUpTheHostsSessions() throws Exception {
		// the host allows ten sessions on one connection
		File data = new File(local, "data.txt");
		// Twelve sequential uploads pass the ten-session limit, so each must release its session;
		// "round 11" in the end proves the last one arrived.
		for (int i = 0; i < 12; i++) {
			Files.write(data.toPath(), ("round " + i).getBytes());
			UploadFile upload = new UploadFile(null, data.getPath(), remote, shell.getConn());
			upload.start();
			upload.join();
		}
		// Deleted so the download must recreate the file.
		data.delete();
		DownloadFile download = new DownloadFile(remote + "/data.txt", local.getPath(), shell.getConn(), null, false);
		download.start();
		download.join();
		assertEquals("round 11", new String(Files.readAllBytes(data.toPath())));
	}

	/**
	 * Three million empty lines from yes, cut off by head, must all come back as separate lines.
	 */
	@Test
	public void longCommandOutputArrivesWhole() {
		// lines this short keep the reader behind the end of the output
		assertEquals(3000000, shell("yes '' | head -n 3000000").size());
	}

	@Test
	public void lostConnectionOffersToReconnect() throws Exception {
		Project p = openRemote().project;
		// YES reconnects and the command runs again
		p.getConn().disconnect();
		CompletableFuture<Void> retry = Gui.answer("Connection Error", "Yes");
		CompletableFuture<Void> password = login(PASSWORD);
		assertTrue(p.getFileList().contains(KeyWords.LOG_FILE));
		Gui.done(retry);
		Gui.done(password);
		// NO gives browse mode
		p.getConn().disconnect();
		retry = Gui.answer("Connection Error", "No");
		// After No the list is empty, the project turns to browse mode and drops its connection.
		assertTrue(p.getFileList().isEmpty());
		Gui.done(retry);
		assertTrue(p.getBrowse());
		assertNull(p.getConn());
	}

	/**
	 * Fails after two minutes, so a dialog left unanswered cannot hang the run.
	 */
	@Test(timeout = 120000)
	public void refusedHostKeyOrPasswordIsReported() throws Exception {
		Project p = new Project(null, null);
		p.setHost(HOST);
		p.setUser(USER);
		p.setPort(Integer.parseInt(PORT));
		// NO to the unknown host key: no password is asked
		CompletableFuture<Void> refuse = Gui.answer("Unknown Host", "No");
		assertFalse(p.connect());
		Gui.done(refuse);
		// A wrong password makes connect fail and show an Error window.
		CompletableFuture<Void> password = login("wrong" + PASSWORD);
		assertFalse(p.connect());
		Gui.done(password);
		Gui.window("Error");
	}
}
