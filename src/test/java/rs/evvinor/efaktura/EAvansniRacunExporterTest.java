/*
 * Checks the advance-invoice export by writing a stored invoice through EAvansniRacunExporter and
 * reading the UBL back. An advance given as an amount becomes one line per tax row, with totals
 * that match those lines. An advance with articles keeps its item lines and references no earlier
 * advance.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Path;

import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Faktura;

class EAvansniRacunExporterTest {

    @TempDir
    Path dir;

    /**
     * Runs the export in the test's temporary folder and returns the parsed invoice; TestData.load
     * must already have filled the store.
     */
    private InvoiceType export(int id) throws Exception {
        return TestData.readBack(dir, new EAvansniRacunExporter(PzEntityManager.find(Faktura.class, id)));
    }

    @Test
    void amountAdvanceHasOneLinePerTaxRow() throws Exception {
        TestData.load(dir);
        InvoiceType i = export(103);
        // 386 is the prepayment invoice code in the UN/CEFACT code list that UBL uses.
        assertEquals("386", i.getInvoiceTypeCodeValue());
        assertEquals("432", i.getInvoicePeriodAtIndex(0).getDescriptionCodeAtIndex(0).getValue());
        assertFalse(i.hasDeliveryEntries());
        assertEquals(2, i.getInvoiceLineCount());
        assertEquals("Avans za robu (PDV 20%)", i.getInvoiceLineAtIndex(0).getItem().getNameValue());
        assertEquals("Avans za usluge (PDV 20%)", i.getInvoiceLineAtIndex(1).getItem().getNameValue());
        assertEquals(0, new BigDecimal("10000").compareTo(i.getInvoiceLineAtIndex(1).getLineExtensionAmountValue()));
        // The second line's 10000 leaves 30000 for the first. Both rows are at 20%, so 40000 net
        // gives 48000 payable.
        assertEquals(0, new BigDecimal("40000").compareTo(i.getLegalMonetaryTotal().getLineExtensionAmountValue()));
        assertEquals(0, new BigDecimal("48000").compareTo(i.getLegalMonetaryTotal().getPayableAmountValue()));
    }

    @Test
    void otherAdvancesKeepTheirItemLines() throws Exception {
        TestData.load(dir);
        InvoiceType i = export(102);
        assertEquals("386", i.getInvoiceTypeCodeValue());
        assertEquals("Laptop", i.getInvoiceLineAtIndex(0).getItem().getNameValue());
        assertFalse(i.hasBillingReferenceEntries());
        assertEquals(0, BigDecimal.ZERO.compareTo(i.getLegalMonetaryTotal().getPrepaidAmountValue()));
    }
}
