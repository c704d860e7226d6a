// Stand-in for the ERP that loads this extension: the host's record of a sent e-document.
package rs.evvinor.db.entity;

import java.sql.Date;

public class EDokument {
    private int idDok;
    private String sfrKomitent;
    private String nazivKomitenta;
    private String oznDokumenta;
    private String tip;
    private String smer;
    private Date datum;
    private boolean poslat;
    private String requestId;
    private String odgovor;

    public EDokument(int idDok, String sfrKomitent, String nazivKomitenta, String oznDokumenta, String tip,
            String smer, Date datum, boolean poslat, String requestId, String odgovor) {
        this.idDok = idDok;
        this.sfrKomitent = sfrKomitent;
        this.nazivKomitenta = nazivKomitenta;
        this.oznDokumenta = oznDokumenta;
        this.tip = tip;
        this.smer = smer;
        this.datum = datum;
        this.poslat = poslat;
        this.requestId = requestId;
        this.odgovor = odgovor;
    }

    public String getOdgovor() {
        return odgovor;
    }
}
