// Stand-in for the ERP that loads this extension: a service of the catalogue.
package rs.evvinor.db.entity;

public class Usluga {
    private String naziv;

    public String getNaziv() {
        return naziv;
    }
}
