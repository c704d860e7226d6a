/*
 * Exports stored notes and reads them back. Note 104 goes through EOdobrenjeExporter as a UBL
 * CreditNote, and note 105 through EZaduzenjeExporter as an Invoice of type 383; each refers to
 * its linked invoice. A note linked to invoices with different tax exemptions is refused at init.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.helger.ubl21.UBL21Reader;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;

import oasis.names.specification.ubl.schema.xsd.creditnote_21.CreditNoteType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.exceptions.PzInfoException;

class EZaduzenjeOdobrenjeExporterTest {
    /**
     * Note numbers end in the current year, so the expected IDs are built from it rather than
     * fixed.
     */
    private static final int YEAR = LocalDate.now().getYear();

    @TempDir
    Path dir;

    private ZaduzenjeOdobrenje note(int id) {
        return PzEntityManager.find(ZaduzenjeOdobrenje.class, id);
    }

    @Test
    void creditNoteCreditsEachRateOfTheLinkedInvoice() throws Exception {
        TestData.load(dir);
        String xml = new EOdobrenjeExporter(note(104)).init().toXML();
        // Parsed with UBL21Reader directly, because a credit note is not an InvoiceType and cannot
        // go through TestData.readBack.
        CreditNoteType c = UBL21Reader.creditNote().read(xml);
        assertEquals("381", c.getCreditNoteTypeCodeValue());
        assertEquals("KO15/" + YEAR, c.getIDValue());
        assertEquals("101/2026", c.getBillingReferenceAtIndex(0).getInvoiceDocumentReference().getIDValue());
        assertEquals(1, c.getCreditNoteLineCount());
        // The single credited rate gives one line. 10000 net plus 2000 tax makes the 12000
        // payable.
        assertEquals(0, new BigDecimal("10000").compareTo(c.getCreditNoteLineAtIndex(0).getLineExtensionAmountValue()));
        assertEquals(0, new BigDecimal("12000").compareTo(c.getLegalMonetaryTotal().getPayableAmountValue()));
    }

    @Test
    void debitNoteIsAnInvoiceOfType383() throws Exception {
        TestData.load(dir);
        InvoiceType i = TestData.readBack(dir, new EZaduzenjeExporter(note(105)));
        assertEquals("383", i.getInvoiceTypeCodeValue());
        assertEquals("KZ16/" + YEAR, i.getIDValue());
        assertEquals("102/2026", i.getBillingReferenceAtIndex(0).getInvoiceDocumentReference().getIDValue());
        assertEquals("Knjizno zaduzenje 20%", i.getInvoiceLineAtIndex(0).getItem().getNameValue());
        // The price's base quantity must share the invoiced quantity's unit, so that the price
        // applies per that unit.
        assertEquals(i.getInvoiceLineAtIndex(0).getInvoicedQuantity().getUnitCode(),
                i.getInvoiceLineAtIndex(0).getPrice().getBaseQuantity().getUnitCode());
    }

    @Test
    void noteOnInvoicesWithDifferentExemptionsIsRejected() throws Exception {
        TestData.load(dir, root -> {
            JsonArray links = TestData.entity(root, "ZaduzenjeOdobrenje", 0).getAsJsonArray("fakturaopstidokuments");
            // Copies the first link, gives the copy's invoice a TAX_EXEMPTION parameter and
            // appends it. The note then links one invoice without an exemption and one with it.
            JsonObject exempt = links.get(0).getAsJsonObject().deepCopy();
            JsonArray parameters = new JsonArray();
            JsonObject exemption = new JsonObject();
            exemption.addProperty("name", "TAX_EXEMPTION");
            exemption.addProperty("value", "PDV-RS-24-1 (E)");
            parameters.add(exemption);
            exempt.getAsJsonObject("faktura").add("fakturaparameters", parameters);
            links.add(exempt);
        });
        PzInfoException e = assertThrows(PzInfoException.class, () -> new EOdobrenjeExporter(note(104)).init());
        assertTrue(e.getMessage().contains("razlicitim osnovama za oslobodjenje od PDV-a"));
    }
}
