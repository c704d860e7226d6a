/*
 * Builds a UBL advance invoice from a Faktura by overriding hooks of EFakturaExporter, whose
 * build() drives the export. It fixes the type code and the invoice-period description code,
 * supplies no delivery and no advance payments, and reduces the line extension amount by trosak.
 * For the advance-amount subtype, lines() replaces the inherited lines with generated ones: one
 * per tax document, or one per tax subtotal of taxTotal() when there are no tax documents. Each
 * generated line is priced at its subtotal's taxable amount.
 */
package rs.evvinor.efaktura;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DeliveryType;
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
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PriceAmountType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Uplata;
import rs.evvinor.globals.TipDokumentConfig;

public class EAvansniRacunExporter extends EFakturaExporter{
	
	private static final String ADVANCE_TYPE_CODE = "386";
	/**
	 * The same invoice handed to the superclass; lines() reads its subtype from here.
	 */
	private Faktura f;

	public EAvansniRacunExporter(Faktura f) {
		super(f);
		this.f = f;
	}

	
	
	@Override
	public InvoiceType build() throws Exception {
		// Delegates unchanged, so the overrides below are what shape the inherited build.
		return super.build();
	}
	
	@Override
	protected String getInvoiceTypeCode() {
		return  ADVANCE_TYPE_CODE;
	}
	
	@Override
	protected PeriodType invoicePeriod() {
		PeriodType period = new PeriodType();
		period.addDescriptionCode(new DescriptionCodeType("432"));
		return period;
	}
	
	@Override
	protected DeliveryType delivery() {
		// No delivery element is supplied for this invoice type.
		return null;
	}
	
	@Override
	protected List<Uplata> advanceList() throws Exception {
		// A fresh empty list on each call, so the advance invoice references no earlier payments.
		return new ArrayList<Uplata>();
	}
	
	@Override
	protected List<InvoiceLineType> lines() {
		
		// Only the advance-amount subtype gets generated lines; every other subtype keeps the
		// superclass lines.
		if (TipDokumentConfig.get().PODTIP_AVANSNI_IZNOS.equals(f.getPodTip())) {
		
			TaxTotalType t = taxTotal();
			
			List<InvoiceLineType> lines = new ArrayList<>();
			
			int count = 0;
			// without tax documents, one line per tax subtotal; otherwise one line per tax document
			if (taksaDokuments().size() == 0) {
				for (TaxSubtotalType s : t.getTaxSubtotal()) {
					count++;
					String dPart = "";
					// dPart is empty here, so the item name has no goods/services part.
					InvoiceLineType line = invoiceLine(count, s, dPart);
	
					lines.add(line);
				}
				return lines;
			} else {
				for (PzTaksaDokument td : taksaDokuments()) {
					count++;
					TaxSubtotalType s = taxSubTotal(td);
					// Tariff-group codes starting with "U" are treated as services and all others
					// as goods; a null code throws here.
					String dPart = td.getTarifnagrupa().getOznTarGr().startsWith("U") ? "za usluge" : "za robu";
					InvoiceLineType line = invoiceLine(count, s, dPart);
	
					lines.add(line);
				}
				return lines;
			}
		} else {
			return super.lines();
		}
	}
	
	/**
	 * Builds one line with quantity one, so the line amount and the unit price both equal the
	 * subtotal's taxable amount, and the line's tax total wraps that same subtotal. Example:
	 * taxable 1000 at 20 percent with dPart "za robu" gives the name "Avans za robu (PDV 20%)",
	 * where the percent is printed with BigDecimal toString, and a line amount of 1000.
	 */
	private InvoiceLineType invoiceLine(int count, TaxSubtotalType s, String dPart) {
		
		String descFormat = "Avans %s (PDV %s%%)";
		InvoiceLineType line = new InvoiceLineType();
		line.setID("" + count);
	
		InvoicedQuantityType q = new InvoicedQuantityType(BigDecimal.ONE);
		q.setUnitCode("H87");
		line.setInvoicedQuantity(q);
		
		LineExtensionAmountType ea = new LineExtensionAmountType(s.getTaxableAmountValue());
		ea.setCurrencyID(CURRENCY_ID);
		line.setLineExtensionAmount(ea);
	
		TaxTotalType tt = new TaxTotalType();
		tt.setTaxAmount(s.getTaxAmount());
		tt.addTaxSubtotal(s);
		line.addTaxTotal(tt);
		
		ItemType i = new ItemType();
		String name = String.format(descFormat, dPart, s.getTaxCategory().getPercentValue().toString());		
	
		i.setName(name);
		
		// Reuses the subtotal's category ID and percent, so the item's tax category matches the
		// line's tax.
		i.addClassifiedTaxCategory(taxCategory(s.getTaxCategory().getIDValue(), "VAT", s.getTaxCategory().getPercentValue()));
		
		PriceType p = new PriceType();
		PriceAmountType pa = new PriceAmountType();
		pa.setCurrencyID(CURRENCY_ID);
		pa.setValue(s.getTaxableAmountValue());
		p.setPriceAmount(pa);
		BaseQuantityType bq = new BaseQuantityType();
		bq.setUnitCode("H87");
		bq.setValue(decimal(1.0, 3));
		p.setBaseQuantity(bq);
		line.setPrice(p);
		
		line.setItem(i);
		return line;
		
		
	}

	/**
	 * Makes the same choice as lines(): per-tax-document subtotals when any exist, otherwise the
	 * subtotals of taxTotal().
	 */
	private List<TaxSubtotalType> taxSubTotals() {
		List<PzTaksaDokument> taksaDokuments = taksaDokuments();
		if (taksaDokuments.size() > 0) {
			List<TaxSubtotalType> taxSubtotals = new ArrayList<>();
			for (PzTaksaDokument taksaDokument : taksaDokuments) {
				taxSubtotals.add(taxSubTotal(taksaDokument));
			}
			return taxSubtotals;
		}
		return taxTotal().getTaxSubtotal();
	}
	
	
	@Override
	protected LineExtensionAmountType lineExtensionAmount() {
		BigDecimal trosak = trosak();
		// A missing trosak counts as zero; for example, taxable 1000 and trosak 50 give 950.
		trosak = trosak != null ? trosak : BigDecimal.ZERO;
		return new LineExtensionAmountType(taxableAmount().subtract(trosak));
	}
}
