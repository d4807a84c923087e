package com.ibm.focus.config;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The choice of the file encoding that the launch scripts pass to java as -Dfile.encoding. Nothing
 * is chosen at first; each choice makes the configurator check its Apply button again.
 */
@SuppressWarnings("serial")
class EncodingPanel extends JPanel {
	private final JComboBox<String> encodingCombo;

	EncodingPanel(final FoCuSConfigurator configurator) {
		super(new BorderLayout());
		encodingCombo = new JComboBox<String>(Charset.availableCharsets().keySet().toArray(new String[0]));
		encodingCombo.setSelectedIndex(-1);
		// Added after the selection is cleared: the configurator's other panel does not exist yet.
		encodingCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				configurator.updateApplyButton();
			}
		});
		add(encodingCombo, BorderLayout.CENTER);
		setBorder(new TitledBorder("File Encoding"));
	}

	/**
	 * @return the chosen charset name, or null while none is chosen
	 */
	String getSelectedEncoding() {
		return (String)encodingCombo.getSelectedItem();
	}
}
