// Stand-in for the ERP that loads this extension: one line of a document, an article or a service.
package rs.evvinor.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public abstract class PzStavkaDokumenta {
    private StavkaPK id;
    private String naziv;
    private double kolicina;
    private double cena;
    private double procRabata;
    private List<PzADTaksa> taksas = new ArrayList<>();

    public StavkaPK getId() {
        return id;
    }

    public String getNaziv() {
        return naziv;
    }

    public double getKolicina() {
        return kolicina;
    }

    public double getCena() {
        return cena;
    }

    public double getProcRabata() {
        return procRabata;
    }

    public PzADTaksa getTaksa(String naziv) {
        for (PzADTaksa t : taksas) {
            if (t.getNaziv().equals(naziv)) {
                return t;
            }
        }
        return null;
    }

    /** Price times quantity less the discount, at two decimals. */
    public BigDecimal calculateOsnovica(String taksa) {
        BigDecimal popust = BigDecimal.ONE.subtract(BigDecimal.valueOf(procRabata).movePointLeft(2));
        return BigDecimal.valueOf(cena).multiply(BigDecimal.valueOf(kolicina)).multiply(popust)
                .setScale(2, RoundingMode.HALF_UP);
    }

    /** The base times the named tax's rate, at two decimals; zero without that tax. */
    public BigDecimal calculateTaksa(String taksa) {
        PzADTaksa t = getTaksa(taksa);
        if (t == null) {
            return BigDecimal.ZERO;
        }
        return calculateOsnovica(taksa).multiply(BigDecimal.valueOf(t.getStopa()).movePointLeft(2))
                .setScale(2, RoundingMode.HALF_UP);
    }

    public static class StavkaPK {
        private int rBroj;

        public int getrBroj() {
            return rBroj;
        }
    }
}
