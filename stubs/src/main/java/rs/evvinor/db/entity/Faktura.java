// Stand-in for the ERP that loads this extension: an invoice or an advance invoice. Its figures
// (iznos, vrednostRobe, vrednostUsluga, rabatUkupno, the tax rows) are stored, not computed.
package rs.evvinor.db.entity;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzUslugaDokument;

public class Faktura extends PzDokument {
    private String podTip;
    private Date datPrometa;
    private Date datValute;
    private String poruka;
    private int saPorezom;
    private boolean maloprodaja;
    private String radnajedinica;
    private String tekuciRacun;
    private BigDecimal vrednostRobe;
    private BigDecimal vrednostUsluga;
    private BigDecimal rabatUkupno;
    private List<Faktura> fakturas = new ArrayList<>();
    private List<Artikalfaktura> artikalfakturas = new ArrayList<>();
    private List<PzUslugaDokument> uslugaDocuments = new ArrayList<>();
    private List<Fakturaparameter> fakturaparameters = new ArrayList<>();

    public String getPodTip() {
        return podTip;
    }

    public Date getDatPrometa() {
        return datPrometa;
    }

    public Date getDatValute() {
        return datValute;
    }

    public String getPoruka() {
        return poruka;
    }

    /** 1 when the invoice charges tax. */
    public int getSaPorezom() {
        return saPorezom;
    }

    public boolean izMaloprodaje() {
        return maloprodaja;
    }

    public String getRadnajedinica() {
        return radnajedinica;
    }

    /** The payee accounts, comma separated, or null for the company's default one. */
    public String getTekuciRacun() {
        return tekuciRacun;
    }

    public BigDecimal getVrednostRobe() {
        return vrednostRobe;
    }

    public BigDecimal getVrednostUsluga() {
        return vrednostUsluga;
    }

    public BigDecimal getRabatUkupno() {
        return rabatUkupno;
    }

    /** The delivery notes this invoice was made from. */
    public List<Faktura> getFakturas() {
        return fakturas;
    }

    public List<Artikalfaktura> getArtikalfakturas() {
        return artikalfakturas;
    }

    @Override
    public List<Artikalfaktura> getArtikalDocuments() {
        return artikalfakturas;
    }

    public List<PzUslugaDokument> getUslugaDocuments() {
        return uslugaDocuments;
    }

    /** The named parameter of invoice idDok, which is this one, or null. */
    public Fakturaparameter getFakturaparameter(int idDok, String name) {
        return idDok == getIdDok() ? Parameter.find(fakturaparameters, name) : null;
    }

    public String getFakturaParameterValue(String name) {
        Fakturaparameter p = getFakturaparameter(getIdDok(), name);
        return p == null ? null : p.getValue();
    }

    public void setFakturaParameterValue(String name, String value) {
        Fakturaparameter p = getFakturaparameter(getIdDok(), name);
        if (p == null) {
            p = new Fakturaparameter();
            p.setName(name);
            fakturaparameters.add(p);
        }
        p.setValue(value);
    }

    /** The net amount of the given retail lines. */
    public BigDecimal getIznosBezPorezaMaloprodaja(List<Artikalfaktura> stavke) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Artikalfaktura a : stavke) {
            sum = sum.add(a.calculateOsnovica("PDV"));
        }
        return sum;
    }
}
