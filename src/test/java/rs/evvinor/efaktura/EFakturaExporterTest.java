/*
 * Exercises EFakturaExporter end to end on stored sample invoices. It covers the Swing save flow,
 * final invoices that deduct advances, merged tax subtotals, header totals, retail pricing, tax
 * exemption, payment reference check digits, the namespace rewrite and the attached printed
 * original. Most tests load the store, export, and parse the UBL back with TestData.readBack. The
 * Swing test runs the blocking export on another thread and answers its dialogs.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.InvoiceLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Uplata;
import rs.evvinor.efaktura.util.XMLUtil;

class EFakturaExporterTest {
    /**
     * The extension elements InvoicedPrepaymentAmmount and ReducedTotals are written in this
     * namespace, which NSMapper prefixes as "xsd".
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    @TempDir
    Path dir;

    private Faktura faktura(int id) {
        return PzEntityManager.find(Faktura.class, id);
    }

    @Test
    void exportWritesTheChosenFileAndRemembersItsFolder() throws Exception {
        // The tests run with a platform charset that is not UTF-8 (see the pom's argLine).
        String buyer = "Op\u0161tina \u010ca\u010dak";
        // The buyer name has non-ASCII letters, so the re-read file shows whether UTF-8 was kept.
        TestData.load(dir, root -> TestData.entity(root, "Faktura", 0).getAsJsonObject("komitent")
                .addProperty("naziv", buyer));
        Path target = Files.createDirectories(dir.resolve("izvoz"));
        EFakturaExporter exporter = new EFakturaExporter(faktura(101));
        exporter.init();

        // export opens modal dialogs and blocks, so it runs off the test thread while Swing.await
        // finds each dialog to answer.
        Future<?> export = Swing.aside(() -> { exporter.export(null); return null; });
        JFileChooser chooser = Swing.await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // Choosing "racun" without an extension yields racun.xml.
            chooser.setSelectedFile(target.resolve("racun").toFile());
            chooser.approveSelection();
        });
        // The confirmation must be closed before export returns; the 10-second wait fails the test
        // if it hangs.
        Swing.click(Swing.await(JOptionPane.class), "OK");
        export.get(10, TimeUnit.SECONDS);

        File written = target.resolve("racun.xml").toFile();
        InvoiceType read = new EDokumentImporter().fromXML(written.getPath());
        assertEquals("101/2026", read.getIDValue());
        assertEquals(buyer, read.getAccountingCustomerParty().getParty().getPartyNameAtIndex(0).getNameValue());
        assertEquals(target.toString(), PzApplication.getApplication().getLocalMachineUserSettings()
                .getProperty("E_DOKUMENT_EXPORT_DIR"));

        // The next export starts in that folder; declining the overwrite prompt leaves the file.
        Files.writeString(target.resolve("101-2026.xml"), "staro");
        export = Swing.aside(() -> { exporter.export(null); return null; });
        JFileChooser again = Swing.await(JFileChooser.class);
        // The proposed name is the invoice number with "/" turned into "-", placed in the
        // remembered folder.
        assertEquals(target.resolve("101-2026.xml").toFile(), again.getSelectedFile());
        SwingUtilities.invokeAndWait(again::approveSelection);
        Swing.click(Swing.await(JOptionPane.class), "Ne");
        export.get(10, TimeUnit.SECONDS);
        assertEquals("staro", Files.readString(target.resolve("101-2026.xml")));
    }

    @Test
    void finalInvoiceTakesOffTheAdvancesFoundInTheStore() throws Exception {
        TestData.load(dir);
        // init() returns the exporter, so toXML can follow it. The raw string is needed here
        // because a parsed document does not show where namespaces are declared.
        String xml = new EFakturaExporter(faktura(102)).init().toXML();
        assertTrue(xml.contains("<sbt:SrbDtExt>"), "the extension's namespaces move to the root");
        // Only the opening Invoice tag is searched, up to its first '>'.
        assertTrue(xml.substring(0, xml.indexOf('>', xml.indexOf("<Invoice"))).contains("xmlns:sbt="));

        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(102)));
        // The prepaid 60000 is the sum of both stored advances, and the payable is what remains
        // after them.
        assertEquals(0, new BigDecimal("60000").compareTo(i.getLegalMonetaryTotal().getPrepaidAmountValue()));
        assertEquals(0, new BigDecimal("60000").compareTo(i.getLegalMonetaryTotal().getPayableAmountValue()));
        assertEquals(2, i.getBillingReferenceCount());
        // Each reference carries its advance invoice's number and issue date.
        assertEquals("AV-1/2026", i.getBillingReferenceAtIndex(0).getInvoiceDocumentReference().getIDValue());
        assertEquals("2026-11-18", i.getBillingReferenceAtIndex(0).getInvoiceDocumentReference()
                .getIssueDateValueLocal().toString());
        assertEquals("2026-12-01", i.getBillingReferenceAtIndex(1).getInvoiceDocumentReference()
                .getIssueDateValueLocal().toString());

        // The extension arrives as a DOM element in getAny, so its children are searched by
        // namespace and local name.
        Element ext = (Element) i.getUBLExtensions().getUBLExtensionAtIndex(0).getExtensionContent().getAny();
        assertEquals("SrbDtExt", ext.getLocalName());
        assertEquals(2, ext.getElementsByTagNameNS(XSD, "InvoicedPrepaymentAmmount").getLength());
        Element reduced = (Element) ext.getElementsByTagNameNS(XSD, "ReducedTotals").item(0);
        assertEquals("50000", reduced.getElementsByTagNameNS("*", "TaxableAmount").item(0).getTextContent());
        // 50000 taxable plus 10000 tax gives the 60000 payable.
        assertEquals("60000", reduced.getElementsByTagNameNS("*", "PayableAmount").item(0).getTextContent());
    }

    @Test
    void givenAdvancesReplaceTheStoredOnes() throws Exception {
        TestData.load(dir);
        List<Uplata> second = List.of(PzEntityManager.find(Uplata.class, 202));
        // Passing an advances list overrides the store, so only payment 202, worth 24000, is
        // deducted. The other stored advance therefore came to 36000 (60000 - 24000).
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(102), second));
        assertEquals(0, new BigDecimal("24000").compareTo(i.getLegalMonetaryTotal().getPrepaidAmountValue()));
        assertEquals(1, i.getBillingReferenceCount());
        assertEquals("AV-2/2026", i.getBillingReferenceAtIndex(0).getInvoiceDocumentReference().getIDValue());
    }

    @Test
    void taxSubtotalsOfEqualRateAreMerged() throws Exception {
        TestData.load(dir);
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(101)));
        List<TaxSubtotalType> subtotals = i.getTaxTotalAtIndex(0).getTaxSubtotal();
        // Lines of equal rate share one subtotal, so two subtotals remain. The first holds 97000
        // taxable and 19400 tax; the total tax of 29400 leaves 10000 for the second.
        assertEquals(2, subtotals.size());
        assertEquals(0, new BigDecimal("97000").compareTo(subtotals.get(0).getTaxableAmountValue()));
        assertEquals(0, new BigDecimal("19400").compareTo(subtotals.get(0).getTaxAmountValue()));
        assertEquals(0, new BigDecimal("29400").compareTo(i.getTaxTotalAtIndex(0).getTaxAmountValue()));
        // Invoice number 101/2026 keeps its digits, 1012026. 101202600 mod 97 = 75, and 98 - 75 =
        // 23 gives the check digits before the hyphen.
        assertEquals("(mod97) 23-1012026", i.getPaymentMeansAtIndex(0).getPaymentIDAtIndex(0).getValue());
    }

    @Test
    void headerTotalsAddUpFromTheLines() throws Exception {
        TestData.load(dir);
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(101)));
        BigDecimal lines = BigDecimal.ZERO;
        // The lines are summed here so that the header total is checked against the lines
        // themselves.
        for (InvoiceLineType line : i.getInvoiceLine()) {
            lines = lines.add(line.getLineExtensionAmountValue());
        }
        MonetaryTotalType m = i.getLegalMonetaryTotal();
        assertEquals(0, lines.compareTo(m.getLineExtensionAmountValue()));
        assertEquals(0, new BigDecimal("197000").compareTo(m.getTaxExclusiveAmountValue()));
        // no document-level allowance or charge, so none is in the totals
        assertFalse(i.hasAllowanceChargeEntries());
        // Checks that tax-exclusive equals lines minus allowances plus charges. Both totals must
        // therefore be present, and their difference here is zero.
        assertEquals(0, m.getTaxExclusiveAmountValue().compareTo(m.getLineExtensionAmountValue()
                .subtract(m.getAllowanceTotalAmountValue()).add(m.getChargeTotalAmountValue())));
    }

    @Test
    void retailPriceIsTheLineOverItsInvoicedQuantity() throws Exception {
        TestData.load(dir, root -> {
            JsonObject f = TestData.entity(root, "Faktura", 0);
            // maloprodaja switches on retail pricing. The second article gets quantity 1.235 and
            // the service line gets quantity 0.
            f.addProperty("maloprodaja", true);
            f.getAsJsonArray("artikalfakturas").get(1).getAsJsonObject().addProperty("kolicina", 1.235);
            f.getAsJsonArray("uslugaDocuments").get(0).getAsJsonObject().addProperty("kolicina", 0);
        });
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(101)));
        InvoiceLineType line = i.getInvoiceLineAtIndex(1);
        assertEquals(0, new BigDecimal("123500").compareTo(line.getLineExtensionAmountValue()));
        // 123500 / 1.235 = 100000: the unit price is derived back from the line amount and the
        // invoiced quantity.
        assertEquals(0, new BigDecimal("100000").compareTo(line.getPrice().getPriceAmountValue()));
        // the service line of no quantity is left off, as article lines are
        assertEquals("1000", i.getInvoiceLineAtIndex(2).getIDValue());
    }

    @Test
    void extensionNamespacesMoveToTheRootOfSingleLineXml() {
        // The input is on one line. The declaration on SrbDtExt moves into the Invoice start tag,
        // ahead of the default namespace.
        String xml = "<Invoice xmlns=\"urn:i\"><ext:UBLExtensions><sbt:SrbDtExt xmlns:sbt=\"urn:s\">"
                + "<sbt:A>1</sbt:A></sbt:SrbDtExt></ext:UBLExtensions><ID>1</ID></Invoice>";
        assertEquals("<Invoice xmlns:sbt=\"urn:s\" xmlns=\"urn:i\"><ext:UBLExtensions><sbt:SrbDtExt>"
                + "<sbt:A>1</sbt:A></sbt:SrbDtExt></ext:UBLExtensions><ID>1</ID></Invoice>", XMLUtil.fixNamespaces(xml));
    }

    @Test
    void paymentReferenceCarriesTwoMod97CheckDigits() throws Exception {
        TestData.load(dir);
        EFakturaExporter exporter = new EFakturaExporter(faktura(101));
        // The slash is dropped: 12300 mod 97 = 78, and 98 - 78 = 20.
        assertEquals("(mod97) 20-123", exporter.pb("1/23"));
        // 3000 mod 97 = 90: a remainder above 88 leaves one digit, written with a leading zero
        assertEquals("(mod97) 08-30", exporter.pb("30"));
    }

    @Test
    void taxExemptionGivesOneZeroRatedSubtotalOfItsCategory() throws Exception {
        TestData.load(dir);
        // The value's code becomes the exemption reason and the letter in parentheses becomes the
        // tax category, at 0%.
        faktura(101).setFakturaParameterValue("TAX_EXEMPTION", "PDV-RS-24-1 (E)");
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(101)));
        List<TaxSubtotalType> subtotals = i.getTaxTotalAtIndex(0).getTaxSubtotal();
        // Invoice 101's lines of differing rates all fall into the single exempt subtotal, and
        // each line's item is classified E too.
        assertEquals(1, subtotals.size());
        assertEquals("E", subtotals.get(0).getTaxCategory().getIDValue());
        assertEquals("PDV-RS-24-1", subtotals.get(0).getTaxCategory().getTaxExemptionReasonCodeValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(subtotals.get(0).getTaxCategory().getPercentValue()));
        assertEquals("E", i.getInvoiceLineAtIndex(0).getItem().getClassifiedTaxCategoryAtIndex(0).getIDValue());
    }

    @Test
    void printedOriginalIsAttachedUnlessTurnedOff() throws Exception {
        TestData.load(dir);
        InvoiceType i = TestData.readBack(dir, new EFakturaExporter(faktura(101)));
        DocumentReferenceType pdf = i.getAdditionalDocumentReferenceAtIndex(0);
        assertEquals("101-2026", pdf.getIDValue());
        byte[] bytes = pdf.getAttachment().getEmbeddedDocumentBinaryObjectValue();
        // The attachment starts with the PDF signature, so the printed original was rendered into
        // it.
        assertEquals("%PDF", new String(bytes, 0, 4));

        // Setting EFAKTURA_ATTACH_PDF to false drops the attachment. Invoice 102 gets none even
        // when it is true.
        PzParameter.setParameterValue("EFAKTURA_ATTACH_PDF", "false");
        assertFalse(TestData.readBack(dir, new EFakturaExporter(faktura(101))).hasAdditionalDocumentReferenceEntries());
        PzParameter.setParameterValue("EFAKTURA_ATTACH_PDF", "true");
        assertFalse(TestData.readBack(dir, new EFakturaExporter(faktura(102))).hasAdditionalDocumentReferenceEntries());
    }
}
