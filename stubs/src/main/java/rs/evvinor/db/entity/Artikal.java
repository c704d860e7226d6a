// Stand-in for the ERP that loads this extension: an article of the catalogue.
package rs.evvinor.db.entity;

public class Artikal {
    private String sfrProizvod;
    private String barKod;

    public String getSfrProizvod() {
        return sfrProizvod;
    }

    public String getBarKod() {
        return barKod;
    }
}
