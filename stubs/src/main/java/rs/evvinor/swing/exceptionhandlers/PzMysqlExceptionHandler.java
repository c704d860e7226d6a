// Stand-in for the ERP that loads this extension: shows an error to the user and logs it.
package rs.evvinor.swing.exceptionhandlers;

import java.awt.Component;

import rs.evvinor.core.log.PzLogger;
import rs.evvinor.swing.util.PzSwingUtility;

public class PzMysqlExceptionHandler {

    public static void handle(Component parent, Exception e) {
        PzLogger.getInstance().logException(e);
        PzSwingUtility.showErrorMessage(parent, e.getMessage());
    }
}
