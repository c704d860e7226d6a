// Stand-in for the ERP that loads this extension: a credit or debit note on some invoices.
package rs.evvinor.db.entity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import rs.evvinor.db.PzDokument;

public class ZaduzenjeOdobrenje extends PzDokument {
    private Date datValute;
    private String poruka;
    private List<Fakturaopstidokument> fakturaopstidokuments = new ArrayList<>();

    public Date getDatValute() {
        return datValute;
    }

    public String getPoruka() {
        return poruka;
    }

    public List<Fakturaopstidokument> getFakturaopstidokuments() {
        return fakturaopstidokuments;
    }
}
