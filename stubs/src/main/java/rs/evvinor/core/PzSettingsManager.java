// Stand-in for the ERP that loads this extension: the host's settings screen, one tab a panel.
package rs.evvinor.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.swing.PzPanelInt;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;

public class PzSettingsManager {
    private final List<PzPanelInt> panelIntList = new ArrayList<>();

    public List<PzPanelInt> getPanelIntList() {
        return panelIntList;
    }

    /** Stores every panel's parameters and writes the data file. */
    public void saveParameters() throws IOException {
        for (PzPanelInt panel : panelIntList) {
            for (Parameter p : panel.getParameters()) {
                PzParameter.setParameterValue(p.getName(), p.getValue());
            }
        }
        PzEntityManager.save();
    }

    /** A modal dialog with one tab a panel, each loaded from the store, and a Save button. */
    public void showDialog() {
        JDialog dialog = new JDialog((JDialog) null, "Podesavanja", true);
        JTabbedPane tabs = new JTabbedPane();
        for (PzPanelInt panel : panelIntList) {
            panel.loadParamaters(PzEntityManager.getEm());
            tabs.addTab(panel.getTabName(), (Component) panel);
        }
        JButton save = new JButton("Sacuvaj");
        save.addActionListener(e -> {
            try {
                saveParameters();
                dialog.dispose();
            } catch (IOException ex) {
                PzMysqlExceptionHandler.handle(dialog, new PzInfoException("Podesavanja nisu sacuvana", ex));
            }
        });
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(save, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
    }
}
