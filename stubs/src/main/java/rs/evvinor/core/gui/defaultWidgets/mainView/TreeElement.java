// Stand-in for the ERP that loads this extension: an entry of the host's main menu tree.
package rs.evvinor.core.gui.defaultWidgets.mainView;

public class TreeElement {
}
