// Stand-in for the ERP that loads this extension: a service line of a document.
package rs.evvinor.db;

import rs.evvinor.db.entity.Usluga;

public class PzUslugaDokument extends PzStavkaDokumenta {
    private Usluga usluga;

    public Usluga getUsluga() {
        return usluga;
    }
}
