// Stand-in for the ERP that loads this extension: a stored tax row of any document.
package rs.evvinor.db.entity;

import rs.evvinor.db.PzTaksaDokument;

public class Taksaopstidokument extends PzTaksaDokument {
    private TaksaopstidokumentPK id;

    public Taksaopstidokument(int idDok, String oznTarGr, String tip) {
        this.id = new TaksaopstidokumentPK(idDok, oznTarGr);
        setTip(tip);
    }

    public TaksaopstidokumentPK getId() {
        return id;
    }
}
