/*
 * Builds a Swing window where the user picks a JDK java executable and an encoding, then rewrites
 * the launch lines of the focus.bat and focus scripts in the working directory to use them. The
 * path panel checks the typed path on every edit and calls updateApplyButton, which enables Apply
 * only when the JDK check passes and the encoding panel reports a selection. Apply rewrites both
 * scripts through rewriteClasspath and closes the window. Each panel's state is read directly by
 * the outer class when the files are rewritten.
 */
package com.ibm.focus.config;

import com.ibm.focus.gui.utils.HelpItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class FoCuSConfigurator {
	private JFrame frame;
	private JdkPathPanel pathPanel;

	private JButton applyButton;

	public static void main(String[] args) {
		// The window is built on the event dispatch thread, as Swing components require.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				new FoCuSConfigurator().buildWindow();
			}
		});
	}

	private EncodingPanel jdkPanel;

	private void buildWindow() {
		frame = new JFrame("FoCuS Configurator");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// If the system look and feel cannot be set, the failure is only logged and the default
		// look is kept.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			System.err.println("Failed to set GUI look and feel: " + e);
		} catch (InstantiationException e) {
			System.err.println("Failed to set GUI look and feel: " + e);
		} catch (IllegalAccessException e) {
			System.err.println("Failed to set GUI look and feel: " + e);
		} catch (UnsupportedLookAndFeelException e) {
			System.err.println("Failed to set GUI look and feel: " + e);
		}

		Container contentPane = frame.getContentPane();

		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));

		// Both panels must exist before updateApplyButton runs below, because it reads state from
		// each of them.
		jdkPanel = new EncodingPanel(this);
		inputPanel.add(jdkPanel);
		inputPanel.add(Box.createVerticalStrut(20));

		pathPanel = new JdkPathPanel();
		inputPanel.add(pathPanel);

		contentPane.add(inputPanel, BorderLayout.CENTER);

		inputPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel actionPanel = new JPanel();

		applyButton = new JButton("Apply & Close");
		// Apply starts disabled, so nothing can be written before a JDK path passes validation.
		applyButton.setEnabled(false);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					applyChanges();
				} catch (IOException e) {
					// The window stays open on failure, so the user can correct the problem and
					// try again.
					JOptionPane.showMessageDialog(frame, "Error writing focus.bat: " + e.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		actionPanel.add(applyButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				frame.dispose();
			}
		});
		actionPanel.add(cancelButton);

		contentPane.add(actionPanel, BorderLayout.SOUTH);

		updateApplyButton();

		createHelpMenu();

		frame.pack();
		frame.setVisible(true);
	}

	private void createHelpMenu() {
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);
		JMenuItem configurationHelpItem = new JMenuItem(
				"Configuring FoCuS");
		helpMenu.add(configurationHelpItem);
		configurationHelpItem.addActionListener(new HelpItem(
				"config", frame));
	}

	private void applyChanges() throws IOException {
		// focus.bat is rewritten first, so if it is missing neither file is touched, but if only
		// focus is missing, focus.bat has already been changed when the error is shown.
		rewriteClasspath(findFocusBat());
		rewriteClasspath(findFocusScript());
		JOptionPane.showMessageDialog(frame, "FoCuS run scripts updated successfuly");
		frame.dispose();
	}

	// Replaces everything before "-classpath" on each launch line with the chosen java executable and encoding
	private void rewriteClasspath(File batchFile) throws FileNotFoundException,
			IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(batchFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only a line with exactly one "-classpath" followed by text gives two parts. For
				// example, "java -Xmx512m -classpath lib/a.jar Main" becomes "\"<path>\"
				// -Dfile.encoding=<enc> -classpath  lib/a.jar Main", with a double space kept from
				// split[1]. A line with two occurrences, or one ending in "-classpath", is copied
				// unchanged.
				String[] split = line.split("-classpath");
				if (split.length == 2)
					lines.add("\"" + pathPanel.pathField.getText() + "\" -Dfile.encoding=" + jdkPanel.getSelectedEncoding() + " -classpath " + split[1]);
				else
					lines.add(line);
			}
		} finally {
			reader.close();
		}

		// The whole file is read into memory first, because FileWriter truncates the file on
		// opening. Each line is written back with the platform line separator.
		BufferedWriter writer = new BufferedWriter(new FileWriter(batchFile));
		try {
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}

	private File findFocusScript() throws IOException {
		String userDir = System.getProperty("user.dir");
		// The script is resolved against the process working directory, not the location of the
		// class files.
		File result = new File(userDir, "focus");
		if (!result.exists())
			throw new IOException("Could not locate focus in " + userDir);

		return result;
	}

	private File findFocusBat() throws IOException {
		String userDir = System.getProperty("user.dir");
		File result = new File(userDir, "focus.bat");
		if (!result.exists())
			throw new IOException("Could not locate focus.bat in " + userDir);

		return result;
	}

	public void updateApplyButton() {
		// Both conditions are needed: a validated JDK path and a non-null encoding from the
		// encoding panel.
		boolean enabled = pathPanel.validJdk && jdkPanel.getSelectedEncoding() != null;
		applyButton.setEnabled(enabled);
	}

	/**
	 * validJdk and pathField are read directly by the outer class.
	 */
	private class JdkPathPanel extends JPanel {
		private JTextField pathField;
		private JLabel statusLabel;
		private boolean validJdk;
		private JFileChooser fileChooser;

		{
			fileChooser = new JFileChooser();
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isDirectory() || f.getName().equalsIgnoreCase("java") || f.getName().equalsIgnoreCase("java.exe");
				}

				@Override
				public String getDescription() {
					return "Java Executable";
				}
			};
			fileChooser.setFileFilter(filter);
		}

		public JdkPathPanel() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(createPathRow());
			JPanel statusPanel = new JPanel(new BorderLayout());
			statusLabel = new JLabel("Please locate your JDK java executable");
			statusPanel.add(statusLabel, BorderLayout.WEST);
			statusLabel.setForeground(Color.red);
			add(statusPanel);
			setBorder(new TitledBorder("Path to JDK Java Executable"));
		}

		private JPanel createPathRow() {
			JPanel pathPanel = new JPanel();
			pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.X_AXIS));

			pathField = new JTextField(30);
			pathPanel.add(pathField);
			// Every kind of edit revalidates the path, so Apply is re-enabled or disabled as the
			// user types.
			pathField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent arg0) {
					validatePath();
				}

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					validatePath();
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					validatePath();
				}
			});

			JButton browseButton = new JButton("Browse...");
			pathPanel.add(browseButton);
			browseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
						pathField.setText(fileChooser.getSelectedFile()
								.getAbsolutePath());
						// setText already triggers the document listener, so this call repeats the
						// same validation.
						validatePath();
					}
				}
			});

			return pathPanel;
		}

		protected void validatePath() {
			final String text = pathField.getText();
			// The flag is reset first, so any failing branch below leaves Apply disabled. The
			// checks run in order: empty, not an existing regular file, wrong name, then no javac
			// beside it.
			validJdk = false;
			if (text.length() == 0) {
				statusLabel.setText("Please locate your JDK java executable");
			} else {
				File file = new File(text);
				if (!file.exists() || !file.isFile())
					statusLabel.setText("File does not exist");
				else if (!(file.getName().equalsIgnoreCase("java") || file.getName().equalsIgnoreCase("java.exe")))
					statusLabel.setText("Path does not correspond to a java executable");
				else if (!hasJavac(file))
					statusLabel.setText("Java executable does not seem to be part of a JDK");
				else {
					// A single space keeps the label text non-empty once the error is cleared.
					statusLabel.setText(" ");
					validJdk = true;
				}
			}
			updateApplyButton();
		}

		private boolean hasJavac(File javaFile) {
			// A JDK is recognised only by a javac or javac.exe file in the same directory as the
			// chosen java executable. The name match ignores case.
			File binDir = javaFile.getParentFile();

			File[] children = binDir.listFiles(new java.io.FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().equalsIgnoreCase("javac") || file.getName().equalsIgnoreCase("javac.exe");
				}
			});

			return children.length > 0;
		}
	}
}
