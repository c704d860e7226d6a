// Stand-in for the ERP that loads this extension: a tab of the host's settings screen.
package rs.evvinor.swing;

import java.util.List;

import javax.persistence.EntityManager;

import rs.evvinor.db.entity.Parameter;

public interface PzPanelInt {
    /** The edited settings, for the host to store. */
    List<Parameter> getParameters();

    String getTabName();

    void loadParamaters(EntityManager em);
}
