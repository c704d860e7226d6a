// Stand-in for the ERP that loads this extension: what every stored document has.
package rs.evvinor.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Id;

import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Taksaopstidokument;

public abstract class PzDokument {
    @Id
    private int idDok;
    private String oznDokumenta;
    private String tip;
    private Date datum;
    private Komitent komitent;
    private BigDecimal iznos;
    private List<Taksaopstidokument> taksaopstidokuments = new ArrayList<>();

    public int getIdDok() {
        return idDok;
    }

    public String getOznDokumenta() {
        return oznDokumenta;
    }

    public String getTip() {
        return tip;
    }

    public Date getDatum() {
        return datum;
    }

    public Komitent getKomitent() {
        return komitent;
    }

    public BigDecimal getIznos() {
        return iznos;
    }

    /** The document's stored tax rows, one a tariff group. */
    public List<Taksaopstidokument> getTaksaopstidokuments() {
        return taksaopstidokuments;
    }

    public List<PzTaksaDokument> getTaksadokuments() {
        return new ArrayList<>(taksaopstidokuments);
    }

    /** The item lines; a document without items has none. */
    public List<? extends PzArtikalDokument> getArtikalDocuments() {
        return null;
    }
}
