/*
 * Path helpers shared by the project classes.
 */
package edu.harvard.mgh.purcell.gplink.base_form;

public class GeneralUtil {
	/** The last component of a path separated by "/" or "\\" */
	public static String fileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** Escapes each space so that the remote shell reads the path as one word */
	public static String makeSpacesHard(String path) {
		return path.replace(" ", "\\ ");
	}
}
