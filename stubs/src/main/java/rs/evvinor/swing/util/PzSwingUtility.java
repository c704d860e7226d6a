// Stand-in for the ERP that loads this extension: the host's message dialogs.
package rs.evvinor.swing.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class PzSwingUtility {

    /** A Da/Ne question; returns JOptionPane.OK_OPTION for Da. */
    public static int daNeDijalog(Component parent, String message, String title, Icon icon, boolean defaultDa) {
        Object[] options = { "Da", "Ne" };
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, defaultDa ? options[0] : options[1]);
    }

    public static void showErrorMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Greska", JOptionPane.ERROR_MESSAGE);
    }
}
