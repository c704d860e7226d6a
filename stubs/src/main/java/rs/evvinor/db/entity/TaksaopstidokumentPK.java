// Stand-in for the ERP that loads this extension: the key of a document's tax row.
package rs.evvinor.db.entity;

public class TaksaopstidokumentPK {
    private int idDok;
    private String oznTarGr;

    public TaksaopstidokumentPK(int idDok, String oznTarGr) {
        this.idDok = idDok;
        this.oznTarGr = oznTarGr;
    }

    public int getIdDok() {
        return idDok;
    }

    public String getOznTarGr() {
        return oznTarGr;
    }
}
