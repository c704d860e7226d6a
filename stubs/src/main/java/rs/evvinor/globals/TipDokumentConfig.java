// Stand-in for the ERP that loads this extension: the document-type codes used in the data file.
package rs.evvinor.globals;

public class TipDokumentConfig {
    private static final TipDokumentConfig INSTANCE = new TipDokumentConfig();

    /** Payment that closes an invoice with a customer's advance (Uplata.tip). */
    public final String ZATVARANJE_AVANSOM_KUPAC = "ZAK";
    /** Advance invoice for an amount only, without item lines (Faktura.podTip). */
    public final String PODTIP_AVANSNI_IZNOS = "AI";
    /** Customer credit note (ZaduzenjeOdobrenje.tip); any other note type is a debit note. */
    public final String KNJIZNO_ODOBRENJE_KUPCA = "KOK";

    public static TipDokumentConfig get() {
        return INSTANCE;
    }
}
