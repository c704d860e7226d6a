// Stand-in for the ERP that loads this extension: an article line of an invoice.
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import rs.evvinor.db.PzArtikalDokument;

public class Artikalfaktura extends PzArtikalDokument {
    private String jm;
    private List<Artikalfakturaparameter> artikalfakturaparameters = new ArrayList<>();

    /** The unit of measure as typed, such as "kom" or "kg". */
    public String getJm() {
        return jm;
    }

    public Artikalfakturaparameter getArtikalfakturaparameter(String name) {
        return Parameter.find(artikalfakturaparameters, name);
    }
}
