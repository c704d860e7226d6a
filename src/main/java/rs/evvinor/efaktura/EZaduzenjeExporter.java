/*
 * Builds a UBL 2.1 Invoice that carries the debit type code from a ZaduzenjeOdobrenje document,
 * and provides the invoice writer that serializes it. build() sets the header codes, the KZ
 * document number and the document's own date. It then takes parties, references, tax totals,
 * payment means and monetary totals from the shared base class, and adds its own period, note and
 * one line per VAT-rate subtotal. Unlike the credit-note exporter, it sets no delivery element and
 * gives each price an explicit base quantity.
 */
package rs.evvinor.efaktura;

import com.helger.ubl21.UBL21Writer;
import com.helger.ubl21.UBL21WriterBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.InvoiceLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PeriodType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.BaseQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.DescriptionCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.InvoicedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PriceAmountType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.util.PzDateUtility;

/**
 * Za generisanje eZaduzenja:
 *  -napravi ZaduzenjeOdobrenje objekat i startuj exporter
 **/
public class EZaduzenjeExporter extends EZaduzenjeOdobrenjeExporter<InvoiceType>{
    /**
     * This is the debit variant, written as a UBL Invoice with this InvoiceTypeCode.
     */
    private static final String DEBIT_NOTE_TYPE_CODE = "383";
    private static final String CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.rs:srbdt:2022";
    /**
     * Holds the same document passed to super, because the base class keeps its reference private.
     */
    private ZaduzenjeOdobrenje zaduzenje;

    public EZaduzenjeExporter(ZaduzenjeOdobrenje dokument) {
        super(dokument);
        this.zaduzenje = dokument;
    }

    @Override
    protected UBL21WriterBuilder<InvoiceType> builder() {
        // Must match build(), which returns InvoiceType.
        return UBL21Writer.invoice();
    }

    @Override
    public InvoiceType build() throws Exception {
        InvoiceType invoice = new InvoiceType();
        invoice.setCustomizationID(CUSTOMIZATION_ID);
        invoice.setInvoiceTypeCode(DEBIT_NOTE_TYPE_CODE);
        invoice.setProfileID(PROFILE_ID);
        invoice.setDocumentCurrencyCode(DOCUMENT_CURRENCY_CODE);
        invoice.setID(getInvoiceNumber());
        // The issue date comes from the document's own date, converted by date(). Rebuilding on
        // another day therefore keeps the same issue date.
        invoice.setIssueDate(date(zaduzenje.getDatum()));

        invoice.addInvoicePeriod(invoicePeriod());
        invoice.setAccountingSupplierParty(supplier());
        invoice.setAccountingCustomerParty(customer());
        invoice.addContractDocumentReference(contractReference());
        invoice.addTaxTotal(taxTotal());
        invoice.setBillingReference(billingReference());
        // The payment reference is pb() applied to the document mark. The base paymentMeans()
        // stores it as the PaymentID next to the payee account.
        invoice.addPaymentMeans(paymentMeans(pb(zaduzenje.getOznDokumenta())));
        invoice.setLegalMonetaryTotal(monetaryTotalType());
        invoice.setInvoiceLine(lines());
        invoice.setNote(note());
        return invoice;
    }
    /**
     * The note is a single entry holding the document's message text.
     */
    private List<NoteType> note() {
        return Arrays.asList(new NoteType(zaduzenje.getPoruka()));
    }

    private PeriodType invoicePeriod() {
        PeriodType period = new PeriodType();
        // Period code 3, where the credit exporter uses 0. No period dates are set.
        period.addDescriptionCode(new DescriptionCodeType("3"));
        return period;
    }

    @Override
    protected String getInvoiceNumber() {
        // The number is KZ, then the document mark, a slash and the current year. For example,
        // mark 7 gives KZ7/ followed by the year.
        StringBuilder string = new StringBuilder("KZ");
        string.append(zaduzenje.getOznDokumenta());
        string.append("/");
        string.append(PzDateUtility.getCurrentYear());
        return string.toString();
    }

    private List<InvoiceLineType> lines() {
        // Subtotals are computed again through taxTotal(). Each one becomes a line, numbered from
        // 1 in subtotal order.
        TaxTotalType taxTotals = taxTotal();

        List<InvoiceLineType> result = new ArrayList<>();
        int i = 0;
        for (TaxSubtotalType taxSubtotal : taxTotals.getTaxSubtotal()) {
            InvoiceLineType line = new InvoiceLineType();
            line.setID(String.valueOf(++i));
            // The quantity is one, with the same unit code that the price's base quantity uses
            // below.
            InvoicedQuantityType invoicedQuantity = new InvoicedQuantityType(BigDecimal.ONE);
            invoicedQuantity.setUnitCode("H87");
            line.setInvoicedQuantity(invoicedQuantity);

            LineExtensionAmountType lineExtensionAmount = new LineExtensionAmountType(taxSubtotal.getTaxableAmountValue());
            lineExtensionAmount.setCurrencyID(CURRENCY_ID);
            line.setLineExtensionAmount(lineExtensionAmount);

            TaxTotalType lineTaxTotal = new TaxTotalType();
            lineTaxTotal.setTaxAmount(taxSubtotal.getTaxAmount());
            // The subtotal object is reused, so the line's single subtotal and tax amount match
            // that rate's figures in the document-level tax total.
            lineTaxTotal.addTaxSubtotal(taxSubtotal);
            line.addTaxTotal(lineTaxTotal);

            ItemType item = new ItemType();
            // The item name shows the rate: a percent value of 10 ends the name in 10%.
            item.setName("Knjizno zaduzenje " + taxSubtotal.getTaxCategory().getPercentValue() + "%");
            item.addClassifiedTaxCategory(taxCategory("VAT", taxSubtotal.getTaxCategory().getPercentValue()));

            PriceType price = new PriceType();
            PriceAmountType priceAmount = new PriceAmountType();
            priceAmount.setCurrencyID(CURRENCY_ID);
            // The price equals the taxable amount. With quantity one and base quantity one, price
            // times quantity divided by base quantity gives back the line amount.
            priceAmount.setValue(taxSubtotal.getTaxableAmountValue());
            price.setPriceAmount(priceAmount);
            // The base quantity uses the same unit code as the invoiced quantity, so the price
            // refers to one such unit.
            BaseQuantityType baseQuantity = new BaseQuantityType();
            baseQuantity.setUnitCode("H87");
            baseQuantity.setValue(decimal(1.0,3));
            price.setBaseQuantity(baseQuantity);

            line.setPrice(price);
            line.setItem(item);

            result.add(line);
        }
        return result;
    }

}
