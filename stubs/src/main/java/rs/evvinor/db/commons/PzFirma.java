// Stand-in for the ERP that loads this extension: the company that uses the host.
package rs.evvinor.db.commons;

import java.util.List;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Firma;

public class PzFirma {

    /** The first (and only) Firma in the store, or null. */
    public static Firma getFirma() throws Exception {
        List<Firma> list = PzEntityManager.getList("SELECT f FROM Firma f");
        return list.isEmpty() ? null : list.get(0);
    }
}
