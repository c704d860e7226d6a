/*
 * Shared logic for turning a ZaduzenjeOdobrenje document into a UBL credit note or invoice.
 * Subclasses supply the writer, the document number and build(). This class derives billing
 * references, the tax exemption code, monetary totals, tax document entries and payment means from
 * the invoices linked to the document. Every helper that reads getFakturaopstidokuments() treats
 * null or empty as no linked invoices. validateRequiredData() adds the rule that all linked
 * invoices share one VAT exemption basis.
 */
package rs.evvinor.efaktura;

import com.helger.ubl21.UBL21WriterBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.BillingReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.FinancialAccountType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PaymentMeansType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.AllowanceTotalAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PaymentIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PayableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PrepaidAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxExclusiveAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxInclusiveAmountType;

import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fakturaopstidokument;
import rs.evvinor.db.entity.Fakturaparameter;
import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.exceptions.PzInfoException;

public abstract class EZaduzenjeOdobrenjeExporter<T> extends EDokumentExporter<ZaduzenjeOdobrenje, T>  {
    /**
     * Private reference to the document. The subclasses keep their own copy.
     */
    private ZaduzenjeOdobrenje zaduzenje;

    public EZaduzenjeOdobrenjeExporter(ZaduzenjeOdobrenje dokument) {
        super(dokument);
        this.zaduzenje = dokument;
    }

    @Override
    protected abstract UBL21WriterBuilder<T> builder();

    @Override
    public abstract T build() throws Exception;

    /**
     * Subclasses use this as the UBL document ID, each with its own prefix before the document
     * mark.
     */
    protected abstract String getInvoiceNumber();

    /**
     * Returns null, not an empty list, when no invoices are linked, so the caller leaves the
     * billing reference unset. Otherwise it builds one reference per linked invoice, in list
     * order, with that invoice's mark, its date and document type code 380.
     */
    protected List<BillingReferenceType> billingReference() {
        if(zaduzenje.getFakturaopstidokuments() == null || zaduzenje.getFakturaopstidokuments().size()<=0)
            return null;

        List<BillingReferenceType> list = new ArrayList<>();
        for(Fakturaopstidokument faktura : zaduzenje.getFakturaopstidokuments()){
            BillingReferenceType billingReferenceType = new BillingReferenceType();
            DocumentReferenceType documentReferenceType = new DocumentReferenceType();
            documentReferenceType.setID(faktura.getFaktura().getOznDokumenta());
            documentReferenceType.setIssueDate(date(faktura.getFaktura().getDatum()));
            documentReferenceType.setDocumentTypeCode("380");
            billingReferenceType.setInvoiceDocumentReference(documentReferenceType);
            list.add(billingReferenceType);
        }

        return list;
    }

    @Override
    protected String documentTaxExemptionCode() {
        // Uses the TAX_EXEMPTION parameter of the first linked invoice that has one and ignores
        // later values. It returns null when no invoice has the parameter or none are linked. For
        // example, invoice A without the parameter followed by invoice B with value X gives X.
        String result = null;
        if(zaduzenje.getFakturaopstidokuments() == null || zaduzenje.getFakturaopstidokuments().size()<=0)
            return result;

        for(Fakturaopstidokument link : zaduzenje.getFakturaopstidokuments()){
            Faktura faktura = link.getFaktura();
            Fakturaparameter parameter = faktura.getFakturaparameter(faktura.getIdDok(), "TAX_EXEMPTION");
            if(result == null && parameter != null)
                result = parameter.getValue();
        }
        return result;
    }

    /**
     * The line extension and tax-exclusive amounts are both the taxable amount, and the
     * tax-inclusive amount adds the tax: taxable 1000 plus tax 200 gives 1200. Allowances and
     * prepayments are fixed at zero. The payable amount is taken directly from the document's
     * amount, not computed here.
     */
    protected MonetaryTotalType monetaryTotalType() throws Exception {
        MonetaryTotalType monetaryTotalType = new MonetaryTotalType();
        LineExtensionAmountType lineExtensionAmount = new LineExtensionAmountType(taxableAmount());
        lineExtensionAmount.setCurrencyID(CURRENCY_ID);
        TaxExclusiveAmountType taxExclusiveAmount = new TaxExclusiveAmountType(taxableAmount());
        taxExclusiveAmount.setCurrencyID(CURRENCY_ID);
        TaxInclusiveAmountType taxInclusiveAmount = new TaxInclusiveAmountType(taxableAmount().add(taxAmount()));
        taxInclusiveAmount.setCurrencyID(CURRENCY_ID);
        AllowanceTotalAmountType allowanceTotalAmount = new AllowanceTotalAmountType(BigDecimal.ZERO);
        allowanceTotalAmount.setCurrencyID(CURRENCY_ID);
        PrepaidAmountType prepaidAmount = new PrepaidAmountType(BigDecimal.ZERO);
        prepaidAmount.setCurrencyID(CURRENCY_ID);
        PayableAmountType payableAmount = new PayableAmountType(zaduzenje.getIznos());
        payableAmount.setCurrencyID(CURRENCY_ID);

        monetaryTotalType.setLineExtensionAmount(lineExtensionAmount);
        monetaryTotalType.setTaxExclusiveAmount(taxExclusiveAmount);
        monetaryTotalType.setTaxInclusiveAmount(taxInclusiveAmount);
        monetaryTotalType.setAllowanceTotalAmount(allowanceTotalAmount);
        monetaryTotalType.setPrepaidAmount(prepaidAmount);
        monetaryTotalType.setPayableAmount(payableAmount);
        return monetaryTotalType;
    }

    @Override
    protected List<PzTaksaDokument> taksaDokuments() {
        // Collects the tax document entries of every linked invoice into one list. The list is
        // empty when no invoices are linked.
        List<PzTaksaDokument> result = new ArrayList<>();
        if(zaduzenje.getFakturaopstidokuments() == null || zaduzenje.getFakturaopstidokuments().size()<=0)
            return result;

        for(Fakturaopstidokument faktura : zaduzenje.getFakturaopstidokuments()){
            result.addAll(faktura.getTaksafods());
        }
        return result;
    }

    @Override
    protected PaymentMeansType paymentMeans(String reference){
        PaymentMeansType paymentMeansType = new PaymentMeansType();
        paymentMeansType.setPaymentMeansCode("30");
        paymentMeansType.addPaymentID(new PaymentIDType(reference));
        FinancialAccountType account = new FinancialAccountType();
        account.setID("RS"+getBankAccount());
        paymentMeansType.setPayeeFinancialAccount(account);
        return  paymentMeansType;
    }

    @Override
    protected void validateRequiredData() throws PzInfoException {
        // The inherited checks run first. If they throw, the exemption check never runs.
        super.validateRequiredData();

        List<String> options = new ArrayList<>();
        // Marker for invoices without a TAX_EXEMPTION parameter. A mix of exempt and non-exempt
        // invoices therefore counts as two different bases.
        String noExemption = "noexemption";
        if(zaduzenje.getFakturaopstidokuments() != null && zaduzenje.getFakturaopstidokuments().size() > 0){
            for(Fakturaopstidokument link : zaduzenje.getFakturaopstidokuments()){

                Faktura faktura = link.getFaktura();
                Fakturaparameter parameter = faktura.getFakturaparameter(faktura.getIdDok(), "TAX_EXEMPTION");

                if(parameter != null)
                    addStringIfNotExists(parameter.getValue(), options);
                else
                    addStringIfNotExists(noExemption, options);
            }
        }
        // More than one distinct option rejects the document. For example, one invoice with
        // exemption X and one without gives [X, noexemption] and throws. One option, or none when
        // no invoices are linked, passes.
        if(options.size() > 1)
            throw new PzInfoException("Knjizno Odobrenje/zaduzenje ne moze obuhvatati fakture sa\r\n" +
                                      "razlicitim osnovama za oslobodjenje od PDV-a");

    }

    /**
     * Keeps the options distinct, so the list size counts the different exemption bases.
     */
    private void addStringIfNotExists(String option, List<String> optionsList){
        if(!optionsList.contains(option))
            optionsList.add(option);
    }
}
