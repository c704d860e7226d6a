// Stand-in for the ERP that loads this extension: a combo box of PzChoice items.
package rs.evvinor.swing;

import javax.swing.JComboBox;

public class PzComboBox extends JComboBox<PzChoice> {
    private static final long serialVersionUID = 1L;

    public PzChoice getSelectedChoice() {
        return (PzChoice) getSelectedItem();
    }
}
