// Stand-in for the ERP that loads this extension: the host's text field.
package rs.evvinor.swing.fields;

import javax.swing.JTextField;

public class PzTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public String getVal() {
        return getText();
    }

    public void setVal(String value) {
        setText(value);
    }
}
