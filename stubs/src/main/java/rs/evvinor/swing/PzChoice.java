// Stand-in for the ERP that loads this extension: an item of a PzComboBox, a text shown for a value.
package rs.evvinor.swing;

public class PzChoice {
    private final String text;
    private final Object value;

    public PzChoice(String text, Object value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
