// Stand-in for the ERP that loads this extension: a tax (such as "PDV") on one document line.
package rs.evvinor.db;

public class PzADTaksa {
    private String naziv;
    private double stopa;

    public String getNaziv() {
        return naziv;
    }

    public double getStopa() {
        return stopa;
    }
}
