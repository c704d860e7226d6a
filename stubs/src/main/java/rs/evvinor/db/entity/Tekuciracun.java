// Stand-in for the ERP that loads this extension: a bank account, the company's when firma is set.
package rs.evvinor.db.entity;

import javax.persistence.Id;

public class Tekuciracun {
    @Id
    private String brRacuna;
    private int podrazumevani;
    private Firma firma;

    public String getBrRacuna() {
        return brRacuna;
    }

    /** 1 for the default account. */
    public int getPodrazumevani() {
        return podrazumevani;
    }
}
