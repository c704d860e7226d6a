// Stand-in for the ERP that loads this extension: the host's dialog, which handles its own actions.
package rs.evvinor.swing;

import java.awt.Dialog;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public abstract class PzDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    public PzDialog(Dialog owner) {
        super(owner);
    }
}
