/*
 * Drives the configurator's window end to end on copies of the two launch scripts. The scripts are
 * copied into a temporary folder, user.dir is pointed at it, and main opens the window; the java
 * path field and the encoding are set on the event thread, then Apply & Close is clicked and the
 * confirmation dialog is dismissed. Afterwards each copy is compared line by line with its shipped
 * script, and only lines holding -classpath may differ. waitForWindow polls the open windows and
 * find walks the component tree for each of these steps.
 */
package com.ibm.focus.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the configurator window (needs a display, e.g. Xvfb) on copies of the shipped launch
 * scripts: choosing an encoding and a JDK java, then Apply & Close, rewrites the java line of both.
 */
public class FoCuSConfiguratorTest {
	/**
	 * Names under src/main/dist, resolved against the working directory; both the copy step and
	 * the final comparison read from there.
	 */
	private static final String[] SCRIPTS = { "focus", "focus.bat" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void applyRewritesTheJavaLineOfBothScripts() throws Exception {
		Path dir = tmp.getRoot().toPath();
		for (String script : SCRIPTS)
			Files.copy(Paths.get("src/main/dist", script), dir.resolve(script));
		// The running JVM's own java, so the path written into the scripts names a real file.
		final String java = new File(System.getProperty("java.home"), "bin/java").getPath();

		// The old value is kept so the finally block can restore it even when an assertion or the
		// window lookup fails.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			FoCuSConfigurator.main(new String[0]);
			final JFrame frame = (JFrame)waitForWindow("FoCuS Configurator");
			// Carries the button out of the event-thread Runnable to the test thread.
			final AtomicReference<AbstractButton> apply = new AtomicReference<AbstractButton>();
			// invokeAndWait keeps all component access on the event thread and returns only after
			// the field, combo box and button lookup are done, so the assertion below sees their
			// state.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Encoding last: choosing it must enable Apply by itself.
					find(frame, JTextField.class).get(0).setText(java);
					find(frame, JComboBox.class).get(0).setSelectedItem("UTF-16");
					for (AbstractButton button : find(frame, AbstractButton.class))
						if ("Apply & Close".equals(button.getText()))
							apply.set(button);
				}
			});
			assertTrue(apply.get().isEnabled());
			// invokeLater rather than invokeAndWait: the click leads to a dialog that
			// waitForWindow must find, so the test thread must not wait for the click to finish.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					apply.get().doClick();
				}
			});
			// The scripts are written before this confirmation shows.
			final Window done = waitForWindow(null);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					done.dispose();
				}
			});
		} finally {
			System.setProperty("user.dir", userDir);
		}

		for (String script : SCRIPTS) {
			List<String> before = Files.readAllLines(Paths.get("src/main/dist", script));
			List<String> after = Files.readAllLines(dir.resolve(script));
			assertEquals(before.size(), after.size());
			for (int i = 0; i < before.size(); i++) {
				String line = before.get(i);
				// A line holding -classpath keeps everything after its first -classpath and gets
				// the quoted java path and -Dfile.encoding=UTF-16 in front; every other line must
				// come back unchanged.
				String expected = line.contains("-classpath") ? "\"" + java + "\" -Dfile.encoding=UTF-16 -classpath " + line.split("-classpath")[1] : line;
				assertEquals(script + " line " + (i + 1), expected, after.get(i));
			}
		}
	}

	/**
	 * Waits for a showing frame with the given title, or for a showing dialog if title is null.
	 */
	private static Window waitForWindow(String title) throws InterruptedException {
		// 200 tries of 50 ms give the window about ten seconds to appear before the
		// AssertionError.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (!window.isShowing())
					continue;
				// A null title matches any showing JDialog, which is how the confirmation is found
				// without knowing its title.
				if (title == null ? window instanceof JDialog : window instanceof JFrame && title.equals(((JFrame)window).getTitle()))
					return window;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Depth first over the children only, so the container passed in is never itself returned;
	 * matches come in component order, which get(0) above relies on.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container)child, type));
		}
		return found;
	}
}
