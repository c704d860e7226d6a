// Stand-in for the ERP that loads this extension: one tax row of a document (base and tax of a
// tariff group).
package rs.evvinor.db;

import java.math.BigDecimal;

import rs.evvinor.db.entity.Tarifnagrupa;

public abstract class PzTaksaDokument {
    private BigDecimal osnovica;
    private BigDecimal iznos;
    private Tarifnagrupa tarifnagrupa;
    private String tip;
    private String vrsta;
    /** The document the row belongs to; not kept in the data file, where the row sits inside it. */
    private transient PzDokument dokument;

    public BigDecimal getOsnovica() {
        return osnovica;
    }

    public void setOsnovica(BigDecimal osnovica) {
        this.osnovica = osnovica;
    }

    public BigDecimal getIznos() {
        return iznos;
    }

    public void setIznos(BigDecimal iznos) {
        this.iznos = iznos;
    }

    public Tarifnagrupa getTarifnagrupa() {
        return tarifnagrupa;
    }

    public void setTarifnagrupa(Tarifnagrupa tarifnagrupa) {
        this.tarifnagrupa = tarifnagrupa;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getVrsta() {
        return vrsta;
    }

    public void setVrsta(String vrsta) {
        this.vrsta = vrsta;
    }

    public PzDokument getDokument() {
        return dokument;
    }

    public void setDokument(PzDokument dokument) {
        this.dokument = dokument;
    }
}
