/*
 * Builds a UBL 2.1 CreditNote from a ZaduzenjeOdobrenje document and provides the credit-note
 * writer that serializes it. build() sets the fixed header codes, the document number and today's
 * date. It then takes parties, contract and billing references, tax totals, payment means and
 * monetary totals from the shared base class. It adds its own delivery date, invoice period, note
 * and one line per VAT-rate subtotal.
 */
package rs.evvinor.efaktura;

import com.helger.ubl21.UBL21Writer;
import com.helger.ubl21.UBL21WriterBuilder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CreditNoteLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DeliveryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PeriodType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.CreditedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.DescriptionCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PriceAmountType;
import oasis.names.specification.ubl.schema.xsd.creditnote_21.CreditNoteType;

import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.util.PzDateUtility;

/**
 * Za generisanje eOdobrenja:
 *  -napravi ZaduzenjeOdobrenje objekat i startuj exporter
 **/
public class EOdobrenjeExporter extends EZaduzenjeOdobrenjeExporter<CreditNoteType> {
    private static final String CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.rs:srbdt:2022";
    private static final String CREDIT_NOTE_TYPE_CODE = "381";

    /**
     * Holds the same document passed to super, because the base class keeps its own reference
     * private.
     */
    private ZaduzenjeOdobrenje zaduzenje;

    public EOdobrenjeExporter(ZaduzenjeOdobrenje dokument) {
        super(dokument);
        this.zaduzenje = dokument;
    }

    @Override
    protected UBL21WriterBuilder<CreditNoteType> builder() {
        // Must stay in step with build(): this writer serializes CreditNoteType, which is the type
        // build() returns.
        return UBL21Writer.creditNote();
    }

    @Override
    protected String getInvoiceNumber() {
        // The number is KO, then the document mark, a slash and the current year. For example,
        // mark 15 gives KO15/ followed by the year. The year is read when the exporter runs, not
        // taken from the document date.
        StringBuilder string = new StringBuilder("KO");
        string.append(zaduzenje.getOznDokumenta());
        string.append("/");
        string.append(PzDateUtility.getCurrentYear());
        return string.toString();
    }

    @Override
    public CreditNoteType build() throws Exception {
        CreditNoteType creditNote = new CreditNoteType();
        creditNote.setCustomizationID(CUSTOMIZATION_ID);
        creditNote.setCreditNoteTypeCode(CREDIT_NOTE_TYPE_CODE);
        creditNote.setProfileID(PROFILE_ID);
        creditNote.setDocumentCurrencyCode(DOCUMENT_CURRENCY_CODE);
        creditNote.setID(getInvoiceNumber());
        // The issue date is the day build() runs, so building the same document on another day
        // gives a different issue date.
        creditNote.setIssueDate(LocalDate.now());

        creditNote.setDelivery(getDelivery());
        creditNote.addInvoicePeriod(invoicePeriod());
        creditNote.setAccountingSupplierParty(supplier());
        creditNote.setAccountingCustomerParty(customer());
        creditNote.addContractDocumentReference(contractReference());
        creditNote.addTaxTotal(taxTotal());
        creditNote.setBillingReference(billingReference());
        // The payment reference is pb() applied to the document mark. The base paymentMeans() puts
        // it into the PaymentID and adds the payee bank account.
        creditNote.addPaymentMeans(paymentMeans(pb(zaduzenje.getOznDokumenta())));
        creditNote.setLegalMonetaryTotal(monetaryTotalType());
        creditNote.setCreditNoteLine(lines());
        creditNote.setNote(note());
        return creditNote;
    }

    private List<DeliveryType> getDelivery() {
        DeliveryType delivery = new DeliveryType();
        // The delivery date is the document's value date. A null value date throws
        // NullPointerException here and aborts build().
        delivery.setActualDeliveryDate(zaduzenje.getDatValute().toLocalDate());
        return Arrays.asList(delivery);
    }

    private List<NoteType> note() {
        return Arrays.asList(new NoteType(zaduzenje.getPoruka()));
    }

    private PeriodType invoicePeriod() {
        PeriodType period = new PeriodType();
        // The period carries only a description code and no start or end dates. The debit exporter
        // uses code 3 here instead.
        period.addDescriptionCode(new DescriptionCodeType("0"));
        return period;
    }

    private List<CreditNoteLineType> lines() {
        // Tax totals are computed again here rather than reused from build(). Each subtotal
        // becomes exactly one line.
        TaxTotalType taxTotals = taxTotal();

        List<CreditNoteLineType> result = new ArrayList<>();
        int i = 0;
        for (TaxSubtotalType taxSubtotal : taxTotals.getTaxSubtotal()) {
            CreditNoteLineType line = new CreditNoteLineType();
            // Line IDs run 1, 2, 3 in subtotal order.
            line.setID(String.valueOf(++i));
            // The quantity is fixed at one, so each line stands for the whole taxable amount of
            // its VAT rate.
            CreditedQuantityType creditedQuantity = new CreditedQuantityType(BigDecimal.ONE);
            creditedQuantity.setUnitCode("H87");
            line.setCreditedQuantity(creditedQuantity);

            LineExtensionAmountType lineExtensionAmount = new LineExtensionAmountType(taxSubtotal.getTaxableAmountValue());
            lineExtensionAmount.setCurrencyID(CURRENCY_ID);
            line.setLineExtensionAmount(lineExtensionAmount);

            TaxTotalType lineTaxTotal = new TaxTotalType();
            // The subtotal object itself is attached to the line's tax total. Each line therefore
            // carries exactly one subtotal, and its tax amount equals that subtotal's tax.
            lineTaxTotal.setTaxAmount(taxSubtotal.getTaxAmount());
            lineTaxTotal.addTaxSubtotal(taxSubtotal);
            line.addTaxTotal(lineTaxTotal);

            ItemType item = new ItemType();
            // The item name shows the rate: a percent value of 20 ends the name in 20%.
            item.setName("Knjizno odobrenje  " + taxSubtotal.getTaxCategory().getPercentValue() + "%");
            item.addClassifiedTaxCategory(taxCategory("VAT", taxSubtotal.getTaxCategory().getPercentValue()));

            PriceType price = new PriceType();
            PriceAmountType priceAmount = new PriceAmountType();
            priceAmount.setCurrencyID(CURRENCY_ID);
            // The unit price equals the line amount because the quantity is one, so quantity times
            // price gives back the line extension amount.
            priceAmount.setValue(taxSubtotal.getTaxableAmountValue());
            price.setPriceAmount(priceAmount);

            line.setPrice(price);
            line.setItem(item);

            result.add(line);
        }
        return result;
    }

}
