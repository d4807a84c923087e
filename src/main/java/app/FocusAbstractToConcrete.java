/*
 * Starts the program by showing its main window.
 */
package app;

import gui.MainFrame;

public class FocusAbstractToConcrete {

   public static void main(String[] args) {
    final MainFrame mainF = new MainFrame();
    mainF.setVisible(true);
   }
}
