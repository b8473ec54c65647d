/*
 * The names shared by the project classes: the files a project folder holds, the element and
 * attribute names of the XML metafile, the keys of the global, remote and marker configurations,
 * the lock words and the default values.
 */
package edu.harvard.mgh.purcell.gplink.data;

import java.util.UUID;

public class KeyWords {
	/** The metafile in the project root */
	public static final String LOG_FILE = "gPLINK_project.xml";
	/** The lock file in the project root */
	public static final String LOCK_FILE = "gPLINK.lock";
	/** The marker in the local root of a remote project */
	public static final String REMOTE_FILE = "gPLINK_remote.properties";
	/** The global configuration, in the working directory or the home */
	public static final String GLOBAL_CONFIG_FILE = "gPLINK_config.properties";
	/** The file name prefix of the operations summary */
	public static final String OP_SUM_FILE = "gPLINK_summary_";
	/** The extension of an operation's status file */
	public static final String OP_STATUS_EXT = ".status";

	/** Lock word of a running instance; the words the lock file may hold start with it */
	public static final String LOCKED_BASE = "gPLINK_LOCKED";
	/** Lock word of this running instance */
	public static final String LOCKED_CODE = LOCKED_BASE + "_" + UUID.randomUUID();
	/** Lock word of a released lock */
	public static final String UNLOCKED_CODE = "gPLINK_UNLOCKED";

	/** Metafile elements */
	public static final String OP_KEY = "operation";
	public static final String INFILE_KEY = "infiles";
	public static final String OUTFILE_KEY = "outfiles";
	public static final String FILE_KEY = "file";
	public static final String FOLDER_KEY = "folder";

	/** Metafile attributes */
	public static final String NAME_KEY = "name";
	public static final String SHORT_NAME_KEY = "shortname";
	public static final String CLINE_KEY = "cline";
	public static final String HOME_KEY = "home";
	public static final String VS_KEY = "version";
	public static final String UPDATE_KEY = "update";

	/** Global configuration keys, also metafile attributes */
	public static final String PLINK_PATH_KEY = "plinkpath";
	public static final String PLINK_PREFIX = "plinkprefix";
	public static final String HAPLOVIEW_PATH_KEY = "haploviewpath";
	public static final String HAPLOVIEW_APPEND = "haploviewappend";
	public static final String USER_EDITOR_KEY = "editor";
	public static final String BROWSE_KEY = "browse";
	public static final String PROJECT1 = "project1";
	public static final String PROJECT2 = "project2";
	public static final String PROJECT3 = "project3";
	public static final String PROJECT4 = "project4";

	/** Remote marker keys */
	public static final String REMOTE_PROJECT_KEY = "remoteproject";
	public static final String HOST_KEY = "host";
	public static final String USER_KEY = "user";
	public static final String PORT_KEY = "port";

	public static final String TRUE = "true";
	public static final String FALSE = "false";
	/** Seconds between two runs of the auto updater */
	public static final String UPDATE_DEFAULT = "30";
	public static final String WINDOW_DEFAULT_EDITOR = "notepad";
	public static final String MAC_DEFAULT_EDITOR = "open -e";
	public static final String LINUX_DEFAULT_EDITOR = "gedit";
}
