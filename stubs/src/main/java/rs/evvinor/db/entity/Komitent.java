// Stand-in for the ERP that loads this extension: a business partner.
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Id;

import rs.evvinor.db.PzSubjekt;

public class Komitent extends PzSubjekt {
    @Id
    private String sfrKomitent;
    private int domaciKomitent;
    private List<Komitentparameter> komitentparameters = new ArrayList<>();

    public String getSfrKomitent() {
        return sfrKomitent;
    }

    /** 1 for a domestic partner. */
    public int getDomaciKomitent() {
        return domaciKomitent;
    }

    public Komitentparameter getKomitentparameter(String name) {
        return Parameter.find(komitentparameters, name);
    }
}
