/*
 * Drives the whole program through its main entry and the Gui helpers against fresh temporary
 * project folders, then checks what lands on disk and in the window: the metafile, the lock file,
 * the recent projects of the global configuration, the operations API, the file updater, the
 * summary and closing. Each test gets its own configuration folders and root, and every window is
 * disposed after it. When opening a project asks a question, the answer is started on another
 * thread before Gui.start, because the question blocks inside main until it is answered.
 */
package edu.harvard.mgh.purcell.gplink;

import static org.junit.Assert.*;

import edu.harvard.mgh.purcell.gplink.data.KeyWords;
import edu.harvard.mgh.purcell.gplink.data.Project;
import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalProjectTest {
	private File root;

	/**
	 * Pointing user.dir and user.home at new folders keeps the recent projects written by one test
	 * out of the next.
	 */
	@Before
	public void setUp() throws Exception {
		Gui.freshConfig();
		root = Gui.folder();
	}

	/**
	 * Leftover error dialogs would otherwise be found by a later Gui.window lookup of the same
	 * title.
	 */
	@After
	public void tearDown() {
		Gui.closeAll();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	private static File lock(File root) {
		return new File(root, KeyWords.LOCK_FILE);
	}

	/**
	 * Passed for the file and note groups of an operation that has no files of that kind.
	 */
	private static String[] none = new String[0];

	/**
	 * The path and note arrays pair by index: "qc.imiss" gets the note "per person".
	 */
	private static void addQc(Project p) {
		p.addOperation("plink --bfile data --missing", "qc", "missing rates",
				new String[] {"data.bed"}, new String[] {"genotypes"}, new String[] {"qc.imiss"}, new String[] {"per person"});
	}

	/**
	 * Opening writes the metafile at once through saveOpened, writes this instance's lock word,
	 * and puts the root in the first recent slot of the configuration in user.home.
	 */
	@Test
	public void openFolderShowsFilesTakesLockAndStartsUpdater() throws Exception {
		write(new File(root, "data.ped"), "");
		MainFrame frame = Gui.start(root.getPath());
		assertTrue(new File(root, KeyWords.LOG_FILE).exists());
		assertEquals(KeyWords.LOCKED_CODE, read(lock(root)).trim());
		JList<?> list = Gui.find(frame.folderViewer, JList.class, null);
		// The list is filled later on the event thread through invokeLater, so it is polled rather
		// than read once.
		Gui.until(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) if (list.getModel().getElementAt(i).equals("data.ped")) return true;
			return false;
		});
		Properties config = new Properties();
		config.load(new FileInputStream(new File(System.getProperty("user.home"), KeyWords.GLOBAL_CONFIG_FILE)));
		assertEquals(root.getAbsolutePath(), config.getProperty(KeyWords.PROJECT1));
	}

	/**
	 * An empty local folder is refused before the loaded project is closed, so the dialog stays
	 * open and the old root and its lock are untouched.
	 */
	@Test
	public void openDialogRefusesAnEmptyLocalFolder() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		Gui.press(frame.menuStuff, "Open Project...");
		Window dialog = Gui.window("Open Project");
		Gui.press(dialog, "OK");
		Gui.press(Gui.window("Error"), "OK");
		assertTrue(dialog.isShowing());
		assertEquals(root, frame.project.getRoot());
		assertEquals(KeyWords.LOCKED_CODE, read(lock(root)).trim());
	}

	/**
	 * Slots start as p0, p1, p2, p3; opening p2 moves it to the front, giving p2, p0, p1, p3.
	 */
	@Test
	public void recentProjectsRotate() throws Exception {
		File[] p = {Gui.folder(), Gui.folder(), Gui.folder(), Gui.folder(), Gui.folder()};
		File configFile = new File(System.getProperty("user.dir"), KeyWords.GLOBAL_CONFIG_FILE);
		Properties config = new Properties();
		for (int i = 0; i < 4; i++) config.setProperty("project" + (i + 1), p[i].getAbsolutePath());
		config.store(new FileOutputStream(configFile), null);
		// The third slot moves to the front
		MainFrame frame = Gui.start(p[2].getPath());
		assertRecent(configFile, p[2], p[0], p[1], p[3]);
		// The second slot, opened from the menu
		Gui.press(frame.menuStuff, p[0].getAbsolutePath());
		assertEquals(p[0], frame.project.getRoot());
		assertRecent(configFile, p[0], p[2], p[1], p[3]);
		// A new project drops the fourth
		frame.project.closeOldProject();
		frame.project.setLocalProject(p[4]);
		assertRecent(configFile, p[4], p[0], p[2], p[1]);
	}

	private static void assertRecent(File configFile, File... expected) throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream(configFile));
		for (int i = 0; i < 4; i++) assertEquals(expected[i].getAbsolutePath(), config.getProperty("project" + (i + 1)));
	}

	/**
	 * Only a file whose parent is exactly the old home is moved to the new root:
	 * "/old/home/qc.log" becomes root/qc.log, while "/old/home/sub/qc.hh" is kept as written.
	 */
	@Test
	public void movedProjectReplacesOnlyPathsDirectlyInTheOldHome() throws Exception {
		write(new File(root, KeyWords.LOG_FILE), "<project name=\"x\" home=\"/old/home\" update=\"30\">"
				+ "<operation name=\"qc\" cline=\"plink\">d<infiles name=\"Input Files\"/><outfiles name=\"Output Files\">"
				+ "<file name=\"/old/home/qc.log\">l</file><file name=\"/old/home/sub/qc.hh\">h</file></outfiles></operation></project>");
		// The "Replace?" question comes up while main is running, so the answer must already be
		// waiting for it.
		CompletableFuture<Void> replace = Gui.answer("Replace?", "Yes");
		MainFrame frame = Gui.start(root.getPath());
		Gui.done(replace);
		String[][] out = frame.project.getOpFiles("qc", KeyWords.OUTFILE_KEY);
		// Row 0 of getOpFiles holds the paths and row 1 holds their notes.
		assertEquals(new File(root, "qc.log").getAbsolutePath(), out[0][0]);
		assertEquals("/old/home/sub/qc.hh", out[0][1]);
		assertTrue(read(new File(root, KeyWords.LOG_FILE)).contains("home=\"" + root.getAbsolutePath() + "\""));
	}

	/**
	 * The lock is available unless it holds another instance's word. It is held only when it holds
	 * this instance's word, so both the unlocked word and an empty file give true and then false.
	 */
	@Test
	public void lockRule() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		Project p = frame.project;
		write(lock(root), "gPLINK_LOCKED_another\n");
		assertFalse(p.avalibleLock());
		assertFalse(p.hasMetaLock());
		write(lock(root), KeyWords.LOCKED_CODE + "\n");
		assertTrue(p.avalibleLock());
		assertTrue(p.hasMetaLock());
		write(lock(root), KeyWords.UNLOCKED_CODE + "\n");
		assertTrue(p.avalibleLock());
		assertFalse(p.hasMetaLock());
		write(lock(root), "");
		assertTrue(p.avalibleLock());
		assertFalse(p.hasMetaLock());
	}

	/**
	 * Refusing to steal the lock leaves the project in browse mode, so even an explicit write
	 * creates no metafile and the foreign word stays in the lock file.
	 */
	@Test
	public void foreignLockAsksToSteal() throws Exception {
		// NO: browse mode, and Save writes nothing
		write(lock(root), "gPLINK_LOCKED_another\n");
		CompletableFuture<Void> steal = Gui.answer("Steal?", "No");
		MainFrame frame = Gui.start(root.getPath());
		Gui.done(steal);
		assertTrue(frame.project.getBrowse());
		assertFalse(new File(root, KeyWords.LOG_FILE).exists());
		addQc(frame.project);
		frame.project.writeProjectInfo(true, false, true);
		assertFalse(new File(root, KeyWords.LOG_FILE).exists());
		assertEquals("gPLINK_LOCKED_another", read(lock(root)).trim());
		// The window is disposed without closing the project, so the second start still finds the
		// foreign lock and asks again.
		frame.dispose();
		// YES: the lock is ours
		steal = Gui.answer("Steal?", "Yes");
		frame = Gui.start(root.getPath());
		Gui.done(steal);
		assertFalse(frame.project.getBrowse());
		assertEquals(KeyWords.LOCKED_CODE, read(lock(root)).trim());
	}

	@Test
	public void operationsApi() throws Exception {
		Project p = Gui.start(root.getPath()).project;
		addQc(p);
		// The test expects the outfile added as "/x/hwe.hwe" to come back as "hwe.hwe".
		p.addOperation("plink --bfile data --hardy", "hwe", "hardy", none, none, new String[] {"/x/hwe.hwe"}, new String[] {"tests"});
		assertEquals(Arrays.asList("qc", "hwe"), p.getAllOpName());
		assertEquals("plink --bfile data --missing", p.getOpCommand("qc"));
		assertEquals("missing rates", p.getOpDiscription("qc"));
		assertArrayEquals(new String[][] {{"data.bed"}, {"genotypes"}}, p.getOpFiles("qc", KeyWords.INFILE_KEY));
		assertArrayEquals(new String[][] {{"hwe.hwe"}, {"tests"}}, p.getOpFiles("hwe", KeyWords.OUTFILE_KEY));
		// Replacing renames "qc" to "qc2" and takes every new field, including the infile note.
		p.replaceOperation("qc", "plink --missing", "qc2", "new", new String[] {"data.bed"}, new String[] {"plink set"}, none, none);
		assertEquals("new", p.getOpDiscription("qc2"));
		assertEquals("plink set", p.getOpFiles("qc2", KeyWords.INFILE_KEY)[1][0]);
		p.swapOp("qc2", "hwe");
		assertEquals(Arrays.asList("hwe", "qc2"), p.getAllOpName());
		assertTrue(p.addFile("hwe", KeyWords.OUTFILE_KEY, "/x/hwe.log", "log"));
		// Adding a file to an operation that does not exist returns false and changes nothing.
		assertFalse(p.addFile("none", KeyWords.OUTFILE_KEY, "a", "b"));
		// The two vectors pair by index: remove "hwe.hwe" from operation "hwe", which leaves only
		// the log.
		p.removeFile(new Vector<String>(Arrays.asList("hwe")), new Vector<String>(Arrays.asList("hwe.hwe")));
		assertArrayEquals(new String[][] {{"hwe.log"}, {"log"}}, p.getOpFiles("hwe", KeyWords.OUTFILE_KEY));
		p.setFolderFileNote("data.bed", "raw");
		// A second note for the same file replaces the first, and a lookup by its full path under
		// the root finds it. A file with no note gives "" rather than null.
		p.setFolderFileNote("data.bed", "raw genotypes");
		assertEquals("raw genotypes", p.getFolderFileNote(new File(root, "data.bed").getPath()));
		assertEquals("", p.getFolderFileNote("other"));
		assertNotNull(p.removeOperation("hwe"));
		assertEquals(Arrays.asList("qc2"), p.getAllOpName());
	}

	/**
	 * Files are attached by operation name: "qc.missing.log" goes to "qc.missing" and not to "qc",
	 * even though it starts with "qc.", and "other.log" goes nowhere. The "qc" outfiles keep
	 * "qc.imiss" and gain "qc.log" and "qc.hh".
	 */
	@Test
	public void updateFilesAttachesFilesNamedAfterAnOperation() throws Exception {
		Project p = Gui.start(root.getPath()).project;
		addQc(p);
		p.addOperation("plink", "qc.missing", "", none, none, none, none);
		for (String f : new String[] {"qc.log", "qc.hh", "qc.missing.log", "qc.missing.imiss", "other.log"}) write(new File(root, f), "");
		p.updateFiles();
		assertEquals(new HashSet<String>(Arrays.asList("qc.imiss", "qc.log", "qc.hh")),
				new HashSet<String>(Arrays.asList(p.getOpFiles("qc", KeyWords.OUTFILE_KEY)[0])));
		assertEquals(new HashSet<String>(Arrays.asList("qc.missing.log", "qc.missing.imiss")),
				new HashSet<String>(Arrays.asList(p.getOpFiles("qc.missing", KeyWords.OUTFILE_KEY)[0])));
	}

	/**
	 * Operation "a" has no outfiles group, so opening shows an error and the explicit update shows
	 * another. "b", listed after it, never gets "b.log". With an interval of 3600 seconds, the
	 * updater does not run a second time during the test.
	 */
	@Test
	public void missingOutfileGroupStopsTheUpdate() throws Exception {
		write(new File(root, KeyWords.LOG_FILE), "<project name=\"x\" home=\"" + root.getAbsolutePath() + "\" update=\"3600\">"
				+ "<operation name=\"a\" cline=\"plink\">d</operation>"
				+ "<operation name=\"b\" cline=\"plink\">d<outfiles name=\"Output Files\"/></operation></project>");
		write(new File(root, "b.log"), "");
		Project p = Gui.start(root.getPath()).project;
		Gui.press(Gui.window("Error"), "OK");
		p.updateFiles();
		Gui.press(Gui.window("Error"), "OK");
		assertEquals(0, p.getOpFiles("b", KeyWords.OUTFILE_KEY)[0].length);
	}

	@Test
	public void saveWritesTheMetafileThatReopeningReads() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		addQc(frame.project);
		Gui.press(frame.menuStuff, "Save Project");
		assertTrue(read(new File(root, KeyWords.LOG_FILE)).contains("plink --bfile data --missing"));
		// and leaves no handle open on it
		File metafile = new File(root, KeyWords.LOG_FILE).getCanonicalFile();
		for (File handle : new File("/proc/self/fd").listFiles()) assertNotEquals(metafile, handle.getCanonicalFile());
		// The project is closed before reopening, so the lock holds the unlocked word and the
		// second start takes it without asking.
		frame.project.closeOldProject();
		frame.dispose();
		Project reopened = Gui.start(root.getPath()).project;
		assertEquals("missing rates", reopened.getOpDiscription("qc").trim());
		assertEquals("qc.imiss", reopened.getOpFiles("qc", KeyWords.OUTFILE_KEY)[0][0]);
	}

	@Test
	public void summaryIsWrittenToTheRootAndTheConsole() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		addQc(frame.project);
		// Standard output is swapped only around the press and is restored in finally, even if the
		// press throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Gui.press(frame.menuStuff, "Write Operations Summary");
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("qc: missing rates"));
		// Exactly one file named with the summary prefix and ".html" must be in the root after one
		// summary.
		File[] summary = root.listFiles((d, n) -> n.startsWith(KeyWords.OP_SUM_FILE) && n.endsWith(".html"));
		assertEquals(1, summary.length);
		assertTrue(read(summary[0]).contains("<li>plink --bfile data --missing</li>"));
	}

	@Test
	public void closeSavesUnlocksAndClears() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		addQc(frame.project);
		// Closing saves the metafile, writes the unlocked word, clears the root and empties the
		// viewer, which is also updated later through invokeLater.
		Gui.press(frame.menuStuff, "Close Project");
		assertEquals(KeyWords.UNLOCKED_CODE, read(lock(root)).trim());
		assertTrue(read(new File(root, KeyWords.LOG_FILE)).contains("missing rates"));
		assertNull(frame.project.getRoot());
		JList<?> list = Gui.find(frame.folderViewer, JList.class, null);
		Gui.until(() -> list.getModel().getSize() == 0);
		// Closing the window closes the project too
		File other = Gui.folder();
		frame = Gui.start(other.getPath());
		MainFrame closing = frame;
		// The closing event is dispatched through invokeAndWait, so windowClosing has finished
		// before the lock file is read.
		SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
		assertEquals(KeyWords.UNLOCKED_CODE, read(lock(other)).trim());
	}

	/**
	 * The checkbox does not change the loaded project; it only takes effect when the project
	 * closes.
	 */
	@Test
	public void browseOnlyIsTakenAtClose() throws Exception {
		MainFrame frame = Gui.start(root.getPath());
		Gui.press(frame.menuStuff, "Browse Only");
		assertFalse(frame.project.getBrowse());
		Gui.press(frame.menuStuff, "Close Project");
		assertTrue(frame.project.getBrowse());
	}
}
