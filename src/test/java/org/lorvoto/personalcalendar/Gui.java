package org.lorvoto.personalcalendar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Test helpers: finding components and windows, running on the event thread. */
class Gui {

	static File newUserDir() throws Exception {
		return Files.createTempDirectory("pcal").toFile();
	}

	/** The number of file handles this process holds open on that file. */
	static long openHandles(File file) throws Exception {
		// This is Linux only: each entry in /proc/self/fd is a symbolic link to what that
		// descriptor holds open.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (IOException e) {
					// A descriptor that closed during the listing, or that can't be read as a
					// link, counts as none.
					return false;
				}
			}).count();
		}
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			// Only showing components match, so hidden wizard cards are skipped. The first match
			// in depth-first order wins.
			if (type.isInstance(c) && c.isShowing() && p.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T t = find((Container) c, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static void click(Container root, String text) throws Exception {
		// onEdt waits until the click returns, so a button that opens a modal dialog must be
		// clicked with invokeLater instead.
		onEdt(() -> button(root, text).doClick());
	}

	/** Waits up to millis for a showing dialog with that title holding that text; null if none came. */
	static JDialog dialog(String title, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// do-while looks at the windows at least once, even when millis is 0.
		do {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
						&& (text == null || find((JDialog) w, Component.class, c -> text.equals(textOf(c))) != null))
					return (JDialog) w;
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	static String textOf(Component c) {
		if (c instanceof javax.swing.JLabel)
			return ((javax.swing.JLabel) c).getText();
		if (c instanceof javax.swing.text.JTextComponent)
			return ((javax.swing.text.JTextComponent) c).getText();
		return c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
	}

	/** Cancels the pending help of pc, if any, and disposes every window. */
	static void closeAll(PersonalCalendar pc) throws Exception {
		onEdt(() -> {
			if (pc != null)
				pc.new NoHelpButtonsListener().onActivated();
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
