// Stand-in for the ERP that loads this extension: a payment; of the advance-closing type it is an
// advance that closes the invoice poDokumentu.
package rs.evvinor.db.entity;

import java.sql.Date;

import rs.evvinor.db.PzDokument;

public class Uplata extends PzDokument {
    private String oznDokumentaUpl;
    private Date datPrometa;
    private int poDokumentu;
    private Faktura original;

    /** The designation of the advance invoice that was paid. */
    public String getOznDokumentaUpl() {
        return oznDokumentaUpl;
    }

    public Date getDatPrometa() {
        return datPrometa;
    }

    /** The advance invoice itself, when it is in the store. */
    public Faktura getOriginal() {
        return original;
    }
}
