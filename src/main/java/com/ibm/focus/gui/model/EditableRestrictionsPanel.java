/*
 * A Swing panel for editing the restrictions of a cartesian-product model. It shows a main
 * restriction table and a collapsible table of automatically generated restrictions. Edits made
 * here are pushed into the model through restrictionsChanged and changed. The panel also listens
 * to the model and reloads its tables when changes come from elsewhere. A flag marks changes the
 * panel started itself, so the listener skips the table reload during them. Exclusions are edited
 * in a modal text dialog, while if-then restrictions use their own dialog, which calls back
 * through onIfThenRestrictionChanged.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.FontPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.VisualizersHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductExclusionRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.visualization.IVisualizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
class EditableRestrictionsPanel extends RestrictionPanel
	implements ModelEventListener, IfThenRestrictionDialog.IfThenRestrictionActionListener
{

	private final CartesianProductModel model;

	private JButton simplifyButton = null;
	/**
	 * Set to true only while onPanelRestrictionsChanged notifies the model, so that onModelChanged
	 * does not fire table-data events back into tables the panel itself just edited.
	 */
	private boolean restrictionOriginatedModelChangeInProgress = false;

	private JButton visualizeButton = null;

	private JScrollPane autoRestsTablePanel;

	private Box tablesBox;

	/**
	 * Tracks whether autoRestsTablePanel is currently a child of tablesBox, not whether it is
	 * visible; the show/hide button toggles it.
	 */
	private boolean autoRestsTableShowing;

	private Box showHideBox;

	private JButton showHideButton;

	EditableRestrictionsPanel(Window parent, CartesianProductModel model, File workDir, VisualizersHandler visHandler)
	{
		super(parent, workDir, model.getRestrictions(), "Restriction", model.getRequirementsTraceability().getRequirementsList());
		this.model = model;

		restTable.getColumnModel().getColumn(6).setCellEditor(new JPanelCellEditor());
		restTable.getColumnModel().getColumn(6).setCellRenderer(new JPanelCellRenderer());

		autoGenRestsTable.getColumnModel().getColumn(4).setCellEditor(new JPanelCellEditor());
		autoGenRestsTable.getColumnModel().getColumn(4).setCellRenderer(new JPanelCellRenderer());

		addAddExclusionButton();
		addAddIfThenButton();
		addEditButton();
		addDeleteButton();
		addCopyPasteButtons();
		addUpAndDownButtons();
		addImportExportButtons();

		// The graph button exists only when the handler supplies a graph visualizer; otherwise
		// visualizeButton stays null and onModelChanged skips it.
		if (visHandler != null) {
			final IVisualizer vis = visHandler.getRestrictionsVisualizer(VisualizersHandler.VisType.GRAPH);
			if (vis != null) {
				visualizeButton = new JButton("Show Restrictions Graph");
				visualizeButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						visualizeRestrictions(vis);
					}
				});
				rightPanel.add(Box.createVerticalStrut(10));
				rightPanel.add(visualizeButton);
			}
		}

		setSelectionListeners();
		setWidth(restTable);
		setWidth(autoGenRestsTable);

		Dimension preferred = restTable.getPreferredScrollableViewportSize();
		preferred.height = CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT;
		Dimension preferredAuto = autoGenRestsTable.getPreferredScrollableViewportSize();
		preferredAuto.height = CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT;

		setLayout(new BorderLayout());
		setOpaque(true);

		tablesBox = new Box(BoxLayout.Y_AXIS);
		tablesBox.add(new JLabel("Restrictions"));

		tablesBox.add(new JScrollPane(restTable));

		showHideBox = new Box(BoxLayout.X_AXIS);
		showHideBox.add(new JLabel("Automatically Generated Restrictions"));
		showHideButton = new JButton("Hide");

		showHideButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removing and re-adding the scroll pane puts it back at the end of tablesBox,
				// after showHideBox, which is where the constructor first placed it; repaint and
				// validate make the box reflow.
				if (autoRestsTableShowing) {
					tablesBox.remove(autoRestsTablePanel);
					autoRestsTableShowing = false;
					showHideButton.setText("Show");
				}
				else {
					tablesBox.add(autoRestsTablePanel);
					autoRestsTableShowing = true;
					showHideButton.setText("Hide");
				}

				EditableRestrictionsPanel.this.repaint();
				EditableRestrictionsPanel.this.validate();
			}
		});

		Component spaceComp = Box.createHorizontalStrut(10);
		showHideBox.add(spaceComp);
		showHideBox.add(showHideButton);
		tablesBox.add(showHideBox);

		autoRestsTablePanel = new JScrollPane(autoGenRestsTable);
		boolean autoRestsExist = restrictions.autoGeneratedRestrictionsSize() > 0;
		showHideBox.setVisible(autoRestsExist);
		autoRestsTablePanel.setVisible(autoRestsExist);
		// True even when the pane is hidden by setVisible(false), because the pane is still added
		// to tablesBox just below.
		autoRestsTableShowing = true;
		tablesBox.add(autoRestsTablePanel);

		add(rightPanel, BorderLayout.EAST);
		add(tablesBox, BorderLayout.CENTER);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		model.addModelEventListener(this);
	}

	/**
	 * Passes the model to the visualizer, sends a usage report and shows a wait cursor while the
	 * graph is built. An IOException is shown as a generic error dialog, while an
	 * ErrorMessageException shows its own dialog. The finally block restores the cursor on success
	 * and on failure.
	 */
	protected void visualizeRestrictions(IVisualizer vis)
	{
		vis.setModel(model);

		Cursor origCursor = this.getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		UsageReportSender.sendReport("Visualize Restrictions as Graph", model);
		try {
			vis.createAndShow();
		}
		catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		}
		catch (ErrorMessageException e) {
			e.showMessageDialog(this);
		}
		finally {
			setCursor(origCursor);
		}
	}

	void addSimplifyButton()
	{
		simplifyButton = new JButton("Simplify Restrictions");
		simplifyButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
			}
		});
		rightPanel.add(Box.createVerticalStrut(30));
		rightPanel.add(simplifyButton);
	}

	@Override
	public boolean isPanelEditable()
	{
		return true;
	}

	@Override
	public Model getModel()
	{
		return model;
	}

	@Override
	public boolean addRestrictions(Restrictions rest, boolean replace)
		throws IOException, ErrorMessageException
	{
		// The panel's restrictions object is set back on the model only when the base call reports
		// a replacement; otherwise the model is left alone.
		boolean replaced = super.addRestrictions(rest, replace);
		if (replaced) {
			model.setRestrictions(restrictions);
		}
		return replaced;
	}
	
	@Override
	Restriction addRestrictions(boolean exclusion) throws LimitedVersionExceptions.LimitedVersionException {
		Restriction rest = super.addRestrictions(exclusion);
		model.setRestrictions(restrictions);
		model.restrictionsChanged();
		model.changed();
		// Selects the last user (non-auto) row; for example, with three user restrictions, row
		// index 2 is selected.
		restTable.getSelectionModel().setSelectionInterval(restrictions.nonAutoRestrictionsSize() - 1,
				restrictions.nonAutoRestrictionsSize() - 1);
		return rest;
	}

	@Override
	public void onPanelRestrictionsChanged()
	{
		restrictionOriginatedModelChangeInProgress = true;
		model.restrictionsChanged();
		model.changed();
		restrictionOriginatedModelChangeInProgress = false;
	}

	@Override
	public void deleteSelectedRestrictions(int[] rows)
	{
		// Walks the indices from last to first so that removing one row does not shift rows still
		// to be removed, given ascending input. For example, with rows {1, 3}, row 3 goes first;
		// removing 1 first would move the old row 3 to index 2.
		for (int i = rows.length - 1; i >= 0; i--) {
			restrictions.remove(rows[i]);
		}
		model.restrictionsChanged();
		model.changed();
		restTable.getSelectionModel().clearSelection();
	}

	@Override
	public void editSelectedRestriction(int selectedIndex)
	{
		// Exclusions are edited as plain text here; any other restriction is treated as if-then
		// and handed to its own dialog.
		Restriction restriction = restrictions.get(selectedIndex);
		if (restriction.isExclusion()) {
			String oldExpr = restriction.getExpression();
			EditDialog dialog = new EditDialog((JFrame)parentWindow, oldExpr);
			dialog.setVisible(true);
			// Cancel or closing the dialog leaves the restriction unchanged.
			if (!dialog.editDialogOkPressed)
				return;
			String newExpr = dialog.textArea.getText();
			try {
				// On IOException the error is shown and the method returns before the model is
				// notified.
				restriction.setExpression(newExpr);
			}
			catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
				return;
			}
			// An automatic exclusion becomes a user one only when its text actually changed;
			// reopening it and pressing Ok unchanged keeps the auto flag.
			boolean autoExclusion = false;
			if (restriction.isAutoExclusion() && !oldExpr.equals(newExpr)) {
				autoExclusion = true;
				((CartesianProductExclusionRestriction)restriction).setAutoExclusion(false);
			}
			// Goes through the flagged path, so the listener does not reload the tables; the
			// edited row is then reselected.
			onPanelRestrictionsChanged();
			restTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);

			// Usage report
			if (oldExpr.length() == 0 || autoExclusion) {
				UsageReportSender.sendRestriction(restriction.getPresentableType(), "manually", getModel(),
						restriction.toUsageReport());
			}

		}
		else { // If-then restriction
			// Changes made in this dialog come back through onIfThenRestrictionChanged, registered
			// on the next line.
			IfThenRestrictionDialog dialog = new IfThenRestrictionDialog((JFrame)parentWindow, model,
					restrictions, selectedIndex);
			dialog.addIfThenRestrictionListener(this);
			dialog.setVisible(true);
		}

	}
	
	@Override
	public void onIfThenRestrictionAdded() {
	}

	@Override
	public void onIfThenRestrictionChanged()
	{
		// The selected row is read before notifying the model, because the listener's
		// fireTableDataChanged makes JTable clear its selection; it is then restored.
		int row = restTable.getSelectedRow();
		model.restrictionsChanged();
		model.changed();
		restTable.getSelectionModel().setSelectionInterval(row,row);
	}

	@Override
	public void onModelChanged(Model changedModel)
	{
		// Restrictions are taken from the changed model only when the panel has none yet.
		if (model.getRestrictions() != null && restrictions == null) {
			restrictions = (CartesianProductRestrictions)changedModel.getRestrictions();
		}

		// Skipped for changes the panel started itself, so its own tables are not reloaded under
		// it.
		if (!restrictionOriginatedModelChangeInProgress) {
			tableData.fireTableDataChanged();

			// Update table of automatically generated restrictions
			boolean autoRestsExist = restrictions.autoGeneratedRestrictionsSize() > 0;
			showHideBox.setVisible(autoRestsExist);
			autoRestsTablePanel.setVisible(autoRestsExist);
			autoGenRestsTableData.fireTableDataChanged();
		}

		// The graph and simplify buttons are enabled only when the model has no error status, a
		// positive combination count and at least one restriction.
		boolean enabled = model.getStatus() != Status.ERROR && model.getTotalCombinationsCount() > 0
				&& restrictions.size() > 0;

		if (simplifyButton != null) {
			simplifyButton.setEnabled(enabled);
		}
		if (visualizeButton != null) {
			visualizeButton.setEnabled(enabled);
		}

	}

	@Override
	public void onModelLoaded(Model loadedModel)
	{
		onModelChanged(loadedModel);
	}

	@Override
	public void onModelSaved(Model savedModel)
	{
		// The saved model's directory becomes the panel's working directory.
		workingDir = savedModel.getDir();
	}

	/**
	 * 
	 * Specifies how to display multiline cells in restriction table
	 * 
	 */
	private static class JPanelCellRenderer extends JPanel
		implements TableCellRenderer
	{
		JTextField field = new JTextField();

		public JPanelCellRenderer()
		{
			field.setEditable(false);
			field.setBorder(null);
			setLayout(new BorderLayout());
			add(field, BorderLayout.CENTER);
			field = new JTextField();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
		{
			// A new renderer is built for every cell request, carrying that cell's text, row and
			// selection state; the tooltip shows the same text.
			LineBreakCellRenderer c = new LineBreakCellRenderer(value.toString(), table, row, isSelected);
			c.setToolTipText(UIUtil.createPrettyTooltip(value.toString()));
			return c;

		}

		private class LineBreakCellRenderer extends DefaultTableCellRenderer
		{

			private String text;
			protected int rowIndex;
			protected JTable table;
			protected Font font;
			private boolean isSelected;

			private LineBreakCellRenderer(String s, JTable tab, int row, boolean isSelected)
			{
				this.text = s;
				this.rowIndex = row;
				this.table = tab;
				// A fixed 16-point font, which paintComponent also uses to measure line heights.
				font = new Font("SansSerif", Font.PLAIN, 16);
				setFont(font);
				// Selection colours are applied only for selected cells; other cells keep the
				// default renderer colours.
				if (isSelected) {
					setForeground(table.getSelectionForeground());
					setBackground(table.getSelectionBackground());
				}
				this.isSelected = isSelected;
			}

			@Override
			public void paintComponent(Graphics gr)
			{
				super.paintComponent(gr);
				Graphics2D g = (Graphics2D)gr;
				// Text is split on the platform separator only, so on a platform whose separator
				// is "\r\n", a lone "\n" does not start a new line here.
				String eol = System.getProperty("line.separator");
				if (this.text != null && this.text.length() > 0) {
					FontRenderContext frc = g.getFontRenderContext();

					// Paint the text part by part
					// (text elements are separated by "end of line separator")
					int i = 0;
					// Running baseline: each line adds its ascent before drawing and its descent
					// plus leading after. For example, two lines with ascent 15, descent 4 and
					// leading 1 give a total of 40.
					float drawPosY = 0;
					while (i < text.length()) {
						int nextIndex = text.indexOf(eol, i);
						// A separator found at the very start of the remaining text gives an empty
						// line, which is drawn as a blank line.
						if (nextIndex < 0 || nextIndex >= text.length()) {
							// No more end of lines
							break;
						}
						// The current text element
						String currentText = text.substring(i, nextIndex);
						// TextLayout rejects empty strings, so an empty line is drawn as a single
						// space and still takes a line's height.
						if (currentText.length() == 0) {
							currentText = " ";
						}
						TextLayout layout = new TextLayout(currentText, font, frc);
						drawPosY += layout.getAscent();
						paintWithColor(currentText, g, drawPosY);
						drawPosY += layout.getDescent() + layout.getLeading();
						i = nextIndex + eol.length();
					}
					String currentText = text.substring(i, text.length());
					if (currentText.length() == 0) {
						currentText = " ";
					}
					// The last text element
					TextLayout layout = new TextLayout(currentText, font, frc);
					drawPosY += layout.getAscent();

					paintWithColor(currentText, g, drawPosY);
					drawPosY += layout.getDescent() + layout.getLeading();
					// The row height is reset to the painted height, so rows grow or shrink with
					// the number of lines.
					table.setRowHeight(rowIndex, (int)drawPosY);

				}
			}

			/**
			 * Draws one line with its arrow in bold and in a highlight colour: white when
			 * selected, otherwise dark green. Text before and after the arrow is drawn in the
			 * foreground colour.
			 */
			private void paintWithColor(String currentText, Graphics2D g, float drawPosY)
			{
				// Paint part of the text with one color and part of the text
				// with another (if it is necessary)

				FontRenderContext frc = g.getFontRenderContext();
				Color fgColor = getForeground();
				Color arrowColor = (isSelected ? Color.WHITE : Color.GREEN.darker());
				FontMetrics fm = g.getFontMetrics();
				String arrow = "";
				Font arrowFont = font.deriveFont(Font.BOLD); // Bold font to display the arrow

				// Looking for the "<==>" arrow first
				int arrowIndex = currentText.indexOf("<==>");
				// "<==>" is searched before "==>" because "==>" also occurs inside "<==>";
				// searching it first would find index 1 in "<==>" and leave a stray "<" before the
				// arrow.
				if (arrowIndex >= 0 && arrowIndex < currentText.length()) {
					arrow = "<==>";
				}
				else { // If there is no such an arrow look for the "==>"
						// arrow
					arrowIndex = currentText.indexOf("==>");
					if (arrowIndex >= 0 && arrowIndex < currentText.length()) {
						arrow = "==>";
					}
				}
				float drawPosX = 0;
				if (arrow.length() > 0) {
					// Paint arrow with "arrowColor"
					if (arrowIndex > 0) {
						String beforeArrow = currentText.substring(0, arrowIndex);
						TextLayout beforeLayout = new TextLayout(beforeArrow, font, frc);
						beforeLayout.draw(g, drawPosX, drawPosY);
						drawPosX += fm.getStringBounds(beforeArrow, g).getWidth();
					}
					TextLayout arrowLayout = new TextLayout(arrow, arrowFont, frc);
					g.setColor(arrowColor);
					g.setFont(arrowFont);
					arrowLayout.draw(g, drawPosX, drawPosY);
					drawPosX += fm.getStringBounds(arrow, g).getWidth();
					// Colour and font are restored after the arrow so the text after it is painted
					// plainly.
					g.setColor(fgColor);
					g.setFont(font);
					// Paint the text that is after arrow
					String afterArrow = currentText.substring(arrowIndex + arrow.length(), currentText.length());
					TextLayout afterLayout = new TextLayout(afterArrow, font, frc);
					afterLayout.draw(g, drawPosX, drawPosY);
				}
				else {
					TextLayout layout = new TextLayout(currentText, font, frc);
					layout.draw(g, 0, drawPosY);
				}

			}

		}

	}

	/**
	 * 
	 * Specifies how to edit multiline cells in restriction table
	 * 
	 */
	private class JPanelCellEditor extends AbstractCellEditor
		implements TableCellEditor
	{
		JTextField field = new JTextField();
		/**
		 * Mouse events start editing only on a double click; keyboard and other events always
		 * start editing.
		 */
		private static final int CLICK_COUNT_TO_EDIT = 2;

		public JPanelCellEditor()
		{
			field.setBorder(null);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column)
		{
			Font font = new Font("SansSerif", Font.PLAIN, 16);
			field.setFont(font);
			// Cell values are cast to String, so this editor expects string cell contents.
			field.setText((String)value);
			return field;
		}

		@Override
		public Object getCellEditorValue()
		{
			// The committed value is the field's current text.
			return field.getText();

		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent) {
				if (((MouseEvent)e).getClickCount() >= CLICK_COUNT_TO_EDIT) {
					return true;

				}
				else {
					return false;
				}
			}
			else {
				return true;
			}
		}
	}
	



	static class EditDialog extends UIUtil.CenteredDialog
	{
		/**
		 * Overrides setFont to call pack, so the dialog resizes when FontPanel changes the text
		 * font.
		 */
		private JTextArea textArea = new JTextArea(10, 100){
			@Override
			public void setFont(Font f) 
			{
				super.setFont(f);
				pack();
			}
		};
		private JButton okButton = new JButton("Ok");
		private JButton cancelButton = new JButton("Cancel");
		/**
		 * Set only by the Ok button; Cancel or closing the window leaves it false, which
		 * editSelectedRestriction reads as "do not apply".
		 */
		boolean editDialogOkPressed = false;

		private EditDialog(JFrame parent, String initValue)
		{
			super(parent, "Enter Restriction", true);
			init(initValue);
		}

		private void init(String initValue)
		{
			textArea.setText(initValue);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setWrapStyleWord(false);
			Box mainBox = new Box(BoxLayout.Y_AXIS);
			FontPanel fontPanel = new FontPanel(textArea);
			mainBox.add(fontPanel);
			mainBox.add(textArea);
			Box buttonBox = new Box(BoxLayout.X_AXIS);
			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					editDialogOkPressed = true;
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			buttonBox.add(okButton);
			buttonBox.add(cancelButton);
			mainBox.add(buttonBox);
			getContentPane().add(mainBox);
			pack();
		}

	}
}
