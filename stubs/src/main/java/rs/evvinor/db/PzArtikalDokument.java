// Stand-in for the ERP that loads this extension: an article line of a document.
package rs.evvinor.db;

import java.math.BigDecimal;

import rs.evvinor.db.entity.Artikal;

public abstract class PzArtikalDokument extends PzStavkaDokumenta {
    private Artikal artikal;
    private BigDecimal prodCena;

    public Artikal getArtikal() {
        return artikal;
    }

    public BigDecimal getProdCena() {
        return prodCena;
    }
}
