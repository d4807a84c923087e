/*
 * The top-level modal dialog. It builds a TestPlanATC from the attribute names, test-plan rows and
 * file, shows an AbstractModelScreen for its model, and offers generate, save and cancel. It
 * registers itself as a model change listener: any change enables Save, and a successful save
 * disables it again. Both the window's close control and Cancel go through a confirmation before
 * the dialog is disposed.
 */
package gui;

import gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import model.ATCModel;
import model.TestPlanATC;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

@SuppressWarnings("serial")
public class MainDialog extends UIUtil.CenteredDialog implements ATCModel.ATCModelChangeListener {

  AbstractModelScreen currentScreen; 
  TestPlanATC testplanATC; 
  JButton save = new JButton("Save");
  JButton generateConcrete = new JButton("Generate Concrete Test Plan");
  JButton cancel = new JButton("Cancel");

  public MainDialog(Window owner, List<String> attributes, List<List<String>> testplan, File atcFile) throws IOException {
    super(owner, true);
    testplanATC = new TestPlanATC(attributes, testplan, atcFile);
    testplanATC.addATCModelChangeListener(this);
    setTitle(testplanATC.getATCModelName());
    // The window close control is turned off so that closing always goes through close() and its
    // confirmation.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    currentScreen = new AbstractModelScreen(testplanATC.getATCModel(), this);
    save.setEnabled(false); // Until the ATC model changes
    save.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        save();
      }
    });    

    generateConcrete.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        generateConcrete();
      }
    });

    cancel.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        close();
      }  
    });
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(generateConcrete);
    buttonsPanel.add(save);
    buttonsPanel.add(cancel);
    add(BorderLayout.NORTH,currentScreen);
    add(BorderLayout.SOUTH, buttonsPanel);
    pack();
  }

  private void close() {
    if (GeneralExceptionHandler.confirm(this, "You are about to exit IBM FOCUS Abstract To Concrete")) {
      dispose();
    }
  }

  private void generateConcrete() {
    // The concrete test plan is built when the button is clicked, so it reflects the model as it
    // is at that moment.
    ConcreteTestPlan testPlanScreen = new ConcreteTestPlan(this, testplanATC.getAttributeNames(), testplanATC.getConcreteTestPlan());
    testPlanScreen.setVisible(true); 
  }

  private void save() {
    Cursor origCursor = getCursor();
    // The wait cursor is restored in finally, on success and on failure alike.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      testplanATC.save();
      save.setEnabled(false);
    } catch (IOException e) {
      // After an IOException, Save stays enabled so the user can try again.
      GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
      return;
    } finally {
      setCursor(origCursor);
    }
  }

  @Override
  public void onATCModelChanged() {
    save.setEnabled(true);
  }

  public File getATCFile() {
    return testplanATC.getATCFile();
  }
}
