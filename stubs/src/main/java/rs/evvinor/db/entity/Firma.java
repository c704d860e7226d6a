// Stand-in for the ERP that loads this extension: the company that uses the host.
package rs.evvinor.db.entity;

import rs.evvinor.db.PzSubjekt;

public class Firma extends PzSubjekt {
    private int pdvObveznik;

    /** 1 when the company is a VAT payer. */
    public int getPdvObveznik() {
        return pdvObveznik;
    }
}
