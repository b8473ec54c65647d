package edu.harvard.mgh.purcell.gplink;

import edu.harvard.mgh.purcell.gplink.mainGUI.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds the program's windows and answers them as a user would. */
public class Gui {
	public static File folder() throws Exception {
		return Files.createTempDirectory("gplink").toFile();
	}

	/** The global configuration goes to fresh temporary folders */
	public static void freshConfig() throws Exception {
		System.setProperty("user.dir", folder().getPath());
		System.setProperty("user.home", folder().getPath());
	}

	/** Starts the program as its command line does and returns its window */
	public static MainFrame start(String... args) throws Exception {
		MainFrame.main(args);
		MainFrame found = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame && f.isDisplayable()) found = (MainFrame) f;
		}
		return found;
	}

	public static void closeAll() {
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** Waits for a showing window whose title or class name is given. Its show has posted its
	 * events once the tree lock is free, so a press comes after them (JOptionPane resets its
	 * value when shown). */
	public static Window window(String name) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				String title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
				if (w.isShowing() && (name.equals(title) || name.equals(w.getClass().getSimpleName()))) {
					synchronized (w.getTreeLock()) {
						return w;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + name);
	}

	/** The first component of the type whose text is given, or any when text is null */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (type.isInstance(child) && (text == null || text.equals(text(child)))) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	public static void press(Container c, String button) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Answers a window from another thread, while the caller blocks on it: the texts go into
	 * its empty fields in order, then the button is pressed */
	public static CompletableFuture<Void> answer(String name, String button, String... texts) {
		return CompletableFuture.runAsync(() -> {
			try {
				Window w = window(name);
				for (String text : texts) {
					find(w, JTextComponent.class, "").setText(text);
				}
				press(w, button);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static void done(CompletableFuture<Void> answered) throws Exception {
		answered.get(30, TimeUnit.SECONDS);
	}

	/** Waits until the condition holds */
	public static void until(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && ! condition.getAsBoolean(); i++) Thread.sleep(100);
		if (! condition.getAsBoolean()) throw new AssertionError("Condition not reached");
	}
}
