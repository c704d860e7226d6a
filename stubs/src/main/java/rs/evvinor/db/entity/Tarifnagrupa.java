// Stand-in for the ERP that loads this extension: a tariff group and its VAT rate.
package rs.evvinor.db.entity;

import javax.persistence.Id;

public class Tarifnagrupa {
    @Id
    private String oznTarGr;
    private double stopa;

    public String getOznTarGr() {
        return oznTarGr;
    }

    public double getStopa() {
        return stopa;
    }
}
