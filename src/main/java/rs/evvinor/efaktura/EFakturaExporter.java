/*
 * Builds a UBL 2.1 InvoiceType from a Faktura entity, using helpers inherited from
 * EDokumentExporter for parties, tax totals, tax categories, dates and constants. build() is the
 * single entry point. It fills header, parties, tax, delivery and payment data, then the monetary
 * total, the item and service lines, and an optional extra line driven by the DOD_TROS_*
 * parameters. The advances (Uplata) come either from the constructor or from a query by document
 * id. They feed three parts: the prepaid amount, a JAXB-marshalled extension with reduced totals,
 * and the billing references.
 */
package rs.evvinor.efaktura;

import com.helger.ubl21.UBL21Writer;
import com.helger.ubl21.UBL21WriterBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AllowanceChargeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.BillingReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CommodityClassificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DeliveryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.InvoiceLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ItemType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.LocationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PaymentTermsType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PeriodType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PriceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.AllowanceChargeReasonType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.AllowanceTotalAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.AmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.BaseAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.ChargeTotalAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.DescriptionCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.InvoicedQuantityType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.ItemClassificationCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.LineExtensionAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.NoteType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PayableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PrepaidAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PriceAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxExclusiveAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxInclusiveAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxableAmountType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_21.ExtensionContentType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_21.UBLExtensionType;
import oasis.names.specification.ubl.schema.xsd.commonextensioncomponents_21.UBLExtensionsType;
import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import org.w3c.dom.Document;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.PzUslugaDokument;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Artikalfakturaparameter;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fakturaparameter;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Taksaopstidokument;
import rs.evvinor.db.entity.Tarifnagrupa;
import rs.evvinor.db.entity.Uplata;
import rs.evvinor.efaktura.model.InvoicedPrepaymentAmmount;
import rs.evvinor.efaktura.model.NSMapper;
import rs.evvinor.efaktura.model.ReducedTotals;
import rs.evvinor.efaktura.model.SrbDtExtType;
import rs.evvinor.globals.TipDokumentConfig;

/**
 * The type parameters bind the base exporter to Faktura as the source and InvoiceType as the
 * result; builder() chooses the matching UBL writer.
 */
public class EFakturaExporter extends EDokumentExporter<Faktura, InvoiceType> {

	/**
	 * Static and created on the first marshallExtension() call, then reused by every later export
	 * in the same JVM.
	 */
	private static JAXBContext sbtCtx;
	/**
	 * Returned by getInvoiceTypeCode(), so a subclass overriding that method changes the code
	 * build() writes without touching this constant.
	 */
	private static final String INVOICE_TYPE_CODE = "380";
	/**
	 * Written verbatim to CustomizationID; protected so subclasses can reuse the same value.
	 */
	protected static final String CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.rs:srbdt:2022#conformant#urn:mfin.gov.rs:srbdtext:2022";
	/**
	 * The same object handed to the super constructor, kept here with its Faktura type for direct
	 * access by every builder method.
	 */
	private Faktura f;
	/**
	 * Stays null with the one-argument constructor; advanceList() then falls back to a database
	 * query.
	 */
	private List<Uplata> advanceList;

	public EFakturaExporter(Faktura dokument) {
		super(dokument);
		f = dokument;
	}
	
	/**
	 * An empty list given here behaves like no list, because advanceList() only returns the field
	 * when it has elements.
	 */
	public EFakturaExporter(Faktura dokument, List<Uplata> advanceList) {
		super(dokument);
		f = dokument;
		this.advanceList = advanceList;
	}

	/**
	 * Tells the base class to serialise the built InvoiceType through the UBL 2.1 invoice writer.
	 */
	@Override
	protected UBL21WriterBuilder<InvoiceType> builder() {
		return UBL21Writer.invoice();
	}
	
	/**
	 * advanceList() runs once; when no list was passed, that is one query for the totals, the
	 * extension and the billing references.
	 */
	@Override
	public InvoiceType build() throws Exception {
		InvoiceType i = new InvoiceType();
		i.setCustomizationID(CUSTOMIZATION_ID);
		i.setInvoiceTypeCode(getInvoiceTypeCode());
		i.setProfileID(PROFILE_ID);
		i.setDocumentCurrencyCode(DOCUMENT_CURRENCY_CODE);
		i.setID(f.getOznDokumenta());
		i.setIssueDate(date(f.getDatum()));
		// Start and end of the period are both the date of supply; see invoicePeriod().
		i.addInvoicePeriod(invoicePeriod());

		i.setAccountingSupplierParty(supplier());
		i.setAccountingCustomerParty(customer());
		i.addContractDocumentReference(contractReference());

		// Inherited taxTotal() over the invoice's own taxes; reducedTotals() and the service-line
		// fallback in lines() call it again for their own copies.
		i.addTaxTotal(taxTotal());

		i.setDueDate(date(f.getDatValute()));
		
		// Null when no other Faktura records are linked, which leaves the despatch references
		// unset.
		i.setDespatchDocumentReference(despatchDocumentList());
		i.addDelivery(delivery());

		// The payment reference is derived by the inherited pb() from the document number.
		i.addPaymentMeans(paymentMeans(pb(f.getOznDokumenta())));
		// The same getPoruka() text is written both as the payment terms note and as the invoice
		// note.
		i.addPaymentTerms(paymentTerms(f.getPoruka()));
		i.addNote(new NoteType(f.getPoruka()));

		List<Uplata> advances = advanceList();
		// The line total includes the extra cost, whose line is appended after lines().
		i.setLegalMonetaryTotal(monetaryTotalType(advances));
		// setInvoiceLine replaces the whole list, so the extra line must be added after this call
		// or it would be dropped.
		i.setInvoiceLine(lines());

		// Null when DOD_TROS_IZNOS is missing or empty, in which case no extra line is appended.
		InvoiceLineType expense = expense();
		if (expense != null) {
			i.getInvoiceLine().add(expense);
		}

		// Both calls return null when there are no advances, leaving UBLExtensions and
		// BillingReference unset.
		i.setUBLExtensions(extensions(advances));
		i.setBillingReference(billingReference(advances));
		i.addAdditionalDocumentReference(originalPDF());

		// A null result from additionalDocumentReferences() means there are no further references
		// to add.
		if (additionalDocumentReferences() != null) {
			for (DocumentReferenceType ref : additionalDocumentReferences()) {
				i.addAdditionalDocumentReference(ref);
			}
		}
		return i;
	}
	
	/**
	 * Overridable hook whose result build() writes as InvoiceTypeCode.
	 */
	protected String getInvoiceTypeCode() {
		return INVOICE_TYPE_CODE;
	}
	
	/**
	 * For each advance, adds one InvoicedPrepaymentAmmount holding the advance's document number
	 * and a tax total over its tax records. All the advances' records are also merged by tariff
	 * group into porezSuma; reducedTotals() subtracts that merged total from the invoice's own.
	 * Returns null when there are no advances.
	 */
	private UBLExtensionsType extensions(List<Uplata> advanceList) throws Exception {
		if (advanceList == null || advanceList.size() == 0) {
			return null;
		}
		UBLExtensionsType list = new UBLExtensionsType();
		
		UBLExtensionType e = new UBLExtensionType();
		ExtensionContentType c = new ExtensionContentType();
		SrbDtExtType ext = new SrbDtExtType();

		// Accumulator filled by totalTax(), holding one entry per tariff-group code across all
		// advances.
		List<PzTaksaDokument> porezSuma = new ArrayList<PzTaksaDokument>();

		for (Uplata advance : advanceList) {

			InvoicedPrepaymentAmmount a = new InvoicedPrepaymentAmmount();
			a.setID(new IDType(advance.getOznDokumentaUpl()));

			// Per-advance tax total from the inherited list overload of taxTotal().
			TaxTotalType t = taxTotal(advance.getTaksadokuments());

			a.addTaxTotal(t);
			ext.addInvoicedPrepaymentAmmount(a);
			
			totalTax(porezSuma, advance.getTaksaopstidokuments());
		}

		TaxTotalType t = taxTotal(porezSuma);
		ext.setReducedTotals(reducedTotals(t));

		// ExtensionContent takes the DOM element returned by marshallExtension().
		c.setAny(marshallExtension(ext));
		e.setExtensionContent(c);
		list.addUBLExtension(e);

		return list;
	}

	/**
	 * Merges records into summary by tariff-group code. A matching entry gets the record's amount
	 * and base added; an unseen group gets a fresh copy, so later additions change only the copy
	 * and never the advance's entity. Example: two advances with group X at amount 20, base 100
	 * give one entry with amount 40, base 200.
	 */
	private void totalTax(List<PzTaksaDokument> summary, List<Taksaopstidokument> list) {
		for (Taksaopstidokument t : list) {
			PzTaksaDokument found = null;
			Iterator<PzTaksaDokument> iterator = summary.iterator();
			// Linear scan that stops at the first entry whose code equals the record's code.
			while (iterator.hasNext() && found == null) {
				PzTaksaDokument temp = iterator.next();
				if (temp.getTarifnagrupa().getOznTarGr().equals(t.getTarifnagrupa().getOznTarGr())) {
					found = temp;
				}
			}
			if (found != null) {
				found.setIznos(found.getIznos().add(t.getIznos()));
				found.setOsnovica(found.getOsnovica().add(t.getOsnovica()));
			} else {
				// The copy keeps the id parts, tip, vrsta and document of the first record seen
				// for that group.
				found = new Taksaopstidokument(t.getId().getIdDok(), t.getId().getOznTarGr(), t.getTip());
				found.setIznos(t.getIznos());
				found.setOsnovica(t.getOsnovica());
				found.setTarifnagrupa(t.getTarifnagrupa());
				found.setTip(t.getTip());
				found.setVrsta(t.getVrsta());
				found.setDokument(t.getDokument());
				
				summary.add(found);
			}
		}
	}

	/**
	 * Takes a separate invoice tax total and, for each subtotal with the same category ID and
	 * equal percent, subtracts the advances' taxable and tax amounts. It then sums the reduced
	 * subtotals. Example: invoice base 1000, tax 200, advances base 400, tax 80 give base 600, tax
	 * 120, tax-exclusive 600, inclusive and payable 720.
	 */
	private ReducedTotals reducedTotals(TaxTotalType total) {
		
		// Obtained by its own call to taxTotal(); the subtraction below changes the subtotals of
		// this object only.
		TaxTotalType reduced = taxTotal();

		BigDecimal taxExclusiveAmount = BigDecimal.ZERO;
		BigDecimal taxInclusiveAmount = BigDecimal.ZERO;

		for (TaxSubtotalType s : total.getTaxSubtotal()) {
			for (TaxSubtotalType tmp : reduced.getTaxSubtotal()) {
				// Percentages are compared with compareTo, so 20 and 20.00 match;
				// BigDecimal.equals would also require the same scale.
				if (s.getTaxCategory().getIDValue().equals(tmp.getTaxCategory().getIDValue())
						&& s.getTaxCategory().getPercentValue().compareTo(tmp.getTaxCategory().getPercentValue()) == 0) {
					tmp.setTaxableAmount(tmp.getTaxableAmountValue().subtract(s.getTaxableAmountValue()));
					tmp.setTaxAmount(tmp.getTaxAmountValue().subtract(s.getTaxAmountValue()));
				}
			}
		}

		for (TaxSubtotalType s : reduced.getTaxSubtotal()) {
			taxExclusiveAmount = taxExclusiveAmount.add(s.getTaxableAmountValue());
			taxInclusiveAmount = taxInclusiveAmount.add(s.getTaxableAmountValue().add(s.getTaxAmountValue()));
		}

		// The header tax amount is recomputed from the reduced subtotals through the inherited
		// taxAmount().
		reduced.setTaxAmount(taxAmount(reduced.getTaxSubtotal()));

		ReducedTotals r = new ReducedTotals();
		r.addTaxTotal(reduced);

		MonetaryTotalType m = new MonetaryTotalType();

		TaxExclusiveAmountType e = new TaxExclusiveAmountType(taxExclusiveAmount);
		e.setCurrencyID(CURRENCY_ID);

		TaxInclusiveAmountType i = new TaxInclusiveAmountType(taxInclusiveAmount);
		i.setCurrencyID(CURRENCY_ID);

		// Payable equals the reduced tax-inclusive total; nothing further is deducted at this
		// level.
		PayableAmountType p = new PayableAmountType(taxInclusiveAmount);
		p.setCurrencyID(CURRENCY_ID);

		m.setTaxExclusiveAmount(e);
		m.setTaxInclusiveAmount(i);
		m.setPayableAmount(p);
		r.setLegalMonetaryTotal(m);

		return r;
	}

	/**
	 * One reference per advance, given or found by advanceList(). The issue date comes from the
	 * advance's original document when it has one, else from the advance itself.
	 */
	private List<BillingReferenceType> billingReference(List<Uplata> advanceList) {
		if (advanceList == null || advanceList.size() == 0) {
			return null;
		}
		List<BillingReferenceType> list = null;
		for (Uplata advance : advanceList) {
			if (list == null) {
				list = new ArrayList<BillingReferenceType>();
			}
			BillingReferenceType b = new BillingReferenceType();
			DocumentReferenceType d = new DocumentReferenceType();
			d.setID(new IDType(advance.getOznDokumentaUpl()));

			if (advance.getOriginal() != null) {
				d.setIssueDate(date(advance.getOriginal().getDatPrometa()));
			} else {
				d.setIssueDate(date(advance.getDatPrometa()));
			}

			b.setInvoiceDocumentReference(d);
			list.add(b);
		}
		return list;
	}
	
	/**
	 * Marshals the extension into a new empty DOM document and returns its root element, which the
	 * caller stores through setAny.
	 */
	private Object marshallExtension(SrbDtExtType ext) throws Exception {
		if (sbtCtx == null)
			sbtCtx = JAXBContext.newInstance(SrbDtExtType.class);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document extDocument = dbf.newDocumentBuilder().newDocument();

		Marshaller marshaller = sbtCtx.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// This property name is accepted by the JAXB reference implementation; NSMapper decides
		// the prefixes written for the namespaces.
		marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NSMapper());
		// The root element name SrbDtExt, its namespace and the sbt prefix are supplied through
		// the JAXBElement wrapper.
		marshaller.marshal(
				new JAXBElement(new QName("http://mfin.gov.rs/srbdt/srbdtext", "SrbDtExt", "sbt"), SrbDtExtType.class,
						ext),
				extDocument);

		return extDocument.getDocumentElement();
	}

	/**
	 * The period is the single day of supply. Description code 35 is added only when
	 * getSaPorezom() is 1; any other value leaves only the dates.
	 */
	protected PeriodType invoicePeriod() {
		PeriodType period = new PeriodType();
		period.setStartDate(date(f.getDatPrometa()));
		period.setEndDate(date(f.getDatPrometa()));
		
		if (f.getSaPorezom() == 1) {
			period.addDescriptionCode(new DescriptionCodeType("35"));
		}
		
		return period;
	}

	/**
	 * Returns the value of this document's TAX_EXEMPTION parameter, or null when the parameter is
	 * absent.
	 */
	@Override
	protected String documentTaxExemptionCode() {
		Fakturaparameter p = f.getFakturaparameter(f.getIdDok(), "TAX_EXEMPTION");
		if (p == null) {
			return null;
		}
		return p.getValue();
	}
	
	/**
	 * Builds the extra line with quantity one, where both price and line amount equal trosak().
	 * Tax data and the item are attached only when DOD_TROS_TG names an existing Tarifnagrupa;
	 * otherwise the line carries neither.
	 */
	private InvoiceLineType expense() throws Exception {
		BigDecimal trosak = trosak();
		if (trosak == null) {
			return null;
		}
		BigDecimal trosakTaksa = trosakTaksa();

		InvoiceLineType line = new InvoiceLineType();
		// Fixed ID, unlike lines(), which uses item numbers and U-prefixed service numbers.
		line.setID("1000");

		InvoicedQuantityType q = new InvoicedQuantityType(BigDecimal.ONE);
		// The unit goes through UnitConverter, the same conversion applied to item lines.
		q.setUnitCode(UnitConverter.convert("kom"));
		line.setInvoicedQuantity(q);

		PriceType p = new PriceType();
		PriceAmountType pa = new PriceAmountType();
		pa.setCurrencyID(CURRENCY_ID);
		pa.setValue(trosak);
		p.setPriceAmount(pa);
		line.setPrice(p);

		LineExtensionAmountType ea = new LineExtensionAmountType(trosak);
		ea.setCurrencyID(CURRENCY_ID);
		line.setLineExtensionAmount(ea);

		String oznTarGr = f.getFakturaParameterValue("DOD_TROS_TG");
		Tarifnagrupa t = PzEntityManager.find(Tarifnagrupa.class, oznTarGr);

		if (t != null) {
			TaxTotalType tax = new TaxTotalType();

			TaxAmountType amount = new TaxAmountType(trosakTaksa);
			amount.setCurrencyID(CURRENCY_ID);
			tax.setTaxAmount(amount);

			TaxSubtotalType sub = new TaxSubtotalType();

			TaxableAmountType taxable = new TaxableAmountType(trosak);
			taxable.setCurrencyID(CURRENCY_ID);

			// A separate TaxAmountType is made for the subtotal, so the header and subtotal
			// elements are not the same object.
			amount = new TaxAmountType(trosakTaksa);
			amount.setCurrencyID(CURRENCY_ID);

			sub.setTaxCategory(taxCategory(t));
			sub.setTaxableAmount(taxable);
			sub.setTaxAmount(amount);

			tax.addTaxSubtotal(sub);
			line.addTaxTotal(tax);

			ItemType i = new ItemType();
			i.setName(f.getFakturaParameterValue("DOD_TROS_NAZIV"));
			i.addClassifiedTaxCategory(taxCategory(t));

			line.setItem(i);
		}
		return line;
	}

	/**
	 * Builds item lines from getArtikalfakturas() with their item numbers as IDs, then service
	 * lines from getUslugaDocuments() with IDs prefixed by U. Item lines can carry a discount
	 * allowance and item identification. Service lines carry their own tax total only when the
	 * firm's getPdvObveznik() is 1.
	 */
	protected List<InvoiceLineType> lines() {

		List<InvoiceLineType> lines = new ArrayList<InvoiceLineType>();

		for (Artikalfaktura af : f.getArtikalfakturas()) {

			InvoiceLineType line = new InvoiceLineType();
			line.setID("" + af.getId().getrBroj());
			InvoicedQuantityType q = new InvoicedQuantityType(decimal(af.getKolicina(), 3));
			// Lines whose quantity is zero at three decimals are left off the invoice, as are
			// such service lines below.
			if (q.getValue().compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			q.setUnitCode(UnitConverter.convert(af.getJm()));
			line.setInvoicedQuantity(q);

			// The line amount is the net base from calculateOsnovica("PDV"), not price times
			// quantity, so any discount is already reflected.
			LineExtensionAmountType ea = new LineExtensionAmountType(af.calculateOsnovica("PDV"));
			ea.setCurrencyID(CURRENCY_ID);
			line.setLineExtensionAmount(ea);

			// rabat
			if (!f.izMaloprodaje() && af.getProcRabata() > 0) {
				// The allowance is built only outside retail (izMaloprodaje() false) and only for
				// a positive discount percent.
				AllowanceChargeType a = new AllowanceChargeType();
				a.setChargeIndicator(false);

				// The multiplier keeps the percent as written, e.g. 12.55; only the amount below
				// uses the fraction.
				BigDecimal multiplier = decimal(af.getProcRabata(), 2);
				a.setMultiplierFactorNumeric(multiplier);

				// Four places hold a two-decimal percent exactly, so 12.55% becomes 0.1255 and the
				// amount is base × 0.1255. Example: price 100.00 × quantity 2.000 = 200, allowance 25.1.
				BigDecimal multiplier100 = multiplier.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);

				// Neither the base nor the allowance amount is rounded here.
				BigDecimal baseAmount = decimal(af.getCena(), 2).multiply(decimal(af.getKolicina(), 3));
				BigDecimal amount = baseAmount.multiply(multiplier100);

				AmountType at = new AmountType(amount);
				at.setCurrencyID(CURRENCY_ID);
				a.setAmount(at);

				BaseAmountType b = new BaseAmountType(baseAmount);
				b.setCurrencyID(CURRENCY_ID);
				a.setBaseAmount(b);

				line.addAllowanceCharge(a);
			}

			if (af.getArtikal() != null) {
				ItemType i = new ItemType();
				// The item name is trimmed of surrounding blanks.
				i.setName(af.getNaziv().trim());

				ItemIdentificationType ident = new ItemIdentificationType();
				ident.setID(new IDType(af.getArtikal().getSfrProizvod()));
				i.setSellersItemIdentification(ident);

				String gtin = af.getArtikal().getBarKod();
				// The bar code is sent as a standard ID with scheme 0160 only when it has 8 to 13
				// characters; other lengths are left out.
				if (gtin != null && gtin.length() > 7 && gtin.length() < 14) {
					ident = new ItemIdentificationType();

					IDType id = new IDType(gtin);
					id.setSchemeID("0160");

					ident.setID(id);
					i.setStandardItemIdentification(ident);
				}

				i.addClassifiedTaxCategory(taxCategory(af.getTaksa("PDV")));

				Artikalfakturaparameter nepokretnost = af.getArtikalfakturaparameter("NEPOKRETNOST");
				// Only the exact string "true" adds the classification; other values, or a missing
				// parameter, add none.
				if (nepokretnost != null && "true".equals(nepokretnost.getValue())) {
					CommodityClassificationType comm = new CommodityClassificationType();
					ItemClassificationCodeType ic = new ItemClassificationCodeType();
					ic.setListID("GN");
					ic.setValue("PDV-RS-OBJ");
					comm.setItemClassificationCode(ic);
					i.getCommodityClassification().add(comm);
				}

				line.setItem(i);
			}

			// Retail prices come from the net base divided by the invoiced quantity at three
			// decimals. Example: base 100.00 over quantity 3 gives 33.33.
			BigDecimal price = f.izMaloprodaje()
					? af.calculateOsnovica("PDV").divide(decimal(af.getKolicina(), 3), 2, RoundingMode.HALF_UP)
					: af.getProdCena();
			PriceType p = new PriceType();
			PriceAmountType pa = new PriceAmountType();
			pa.setCurrencyID(CURRENCY_ID);
			pa.setValue(price);
			p.setPriceAmount(pa);
			line.setPrice(p);
			lines.add(line);

		}

		// Null service documents mean only item lines are returned.
		if (f.getUslugaDocuments() != null) {
			for (PzUslugaDokument s : f.getUslugaDocuments()) {
				InvoiceLineType line = new InvoiceLineType();
				line.setID("U" + s.getId().getrBroj());
				InvoicedQuantityType q = new InvoicedQuantityType(decimal(s.getKolicina(), 3));
				if (q.getValue().compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				// Fixed unit code for every service line, not converted through UnitConverter.
				q.setUnitCode("H87");
				line.setInvoicedQuantity(q);

				LineExtensionAmountType ea = new LineExtensionAmountType(s.calculateOsnovica("PDV"));
				ea.setCurrencyID(CURRENCY_ID);
				line.setLineExtensionAmount(ea);

				// When getSaPorezom() is 1, the tax amount is the PDV tax. Otherwise it is zero
				// with a VAT category at zero percent, while the taxable amount stays the net base
				// in both cases.
				if (getFirma().getPdvObveznik() == 1) {
					TaxTotalType tax = new TaxTotalType();

					TaxAmountType amount = new TaxAmountType(
							f.getSaPorezom() == 1 ? s.calculateTaksa("PDV") : BigDecimal.ZERO);
					amount.setCurrencyID(CURRENCY_ID);
					tax.setTaxAmount(amount);

					TaxSubtotalType sub = new TaxSubtotalType();

					TaxableAmountType taxable = new TaxableAmountType(s.calculateOsnovica("PDV"));
					taxable.setCurrencyID(CURRENCY_ID);

					amount = new TaxAmountType(f.getSaPorezom() == 1 ? s.calculateTaksa("PDV") : BigDecimal.ZERO);
					amount.setCurrencyID(CURRENCY_ID);

					sub.setTaxCategory(
							f.getSaPorezom() == 1 ? taxCategory(s.getTaksa("PDV")) : taxCategory("VAT", BigDecimal.ZERO));
					sub.setTaxableAmount(taxable);
					sub.setTaxAmount(amount);

					tax.addTaxSubtotal(sub);
					line.addTaxTotal(tax);
				}

				if (s.getUsluga() != null) {
					ItemType i = new ItemType();
					i.setName(s.getUsluga().getNaziv().trim());

					i.addClassifiedTaxCategory(taxCategory(s.getTaksa("PDV")));

					line.setItem(i);
				} else {
					ItemType i = new ItemType();
					i.setName(s.getNaziv().trim());

					// Without a linked service, the item takes the first subtotal category of the
					// invoice tax total, which therefore needs at least one subtotal.
					i.addClassifiedTaxCategory(taxTotal().getTaxSubtotal().get(0).getTaxCategory());

					line.setItem(i);
				}

				// In retail, the price is the net base over quantity at two decimals, as for
				// items; otherwise it is the service price at two decimals.
				BigDecimal price = f.izMaloprodaje()
						? s.calculateOsnovica("PDV").divide(decimal(s.getKolicina(), 3), 2, RoundingMode.HALF_UP)
						: decimal(s.getCena(), 2);
				PriceType p = new PriceType();
				PriceAmountType pa = new PriceAmountType();
				pa.setCurrencyID(CURRENCY_ID);
				pa.setValue(price);
				p.setPriceAmount(pa);
				line.setPrice(p);
				lines.add(line);
			}
		}
		return lines;
	}

	private MonetaryTotalType monetaryTotalType(List<Uplata> advanceList) throws Exception {
		MonetaryTotalType m = new MonetaryTotalType();

		LineExtensionAmountType le = lineExtensionAmount();
		le.setCurrencyID(CURRENCY_ID);

		BigDecimal trosak = trosak();
		if (trosak == null) {
			trosak = BigDecimal.ZERO;
		}

		// The extra cost is one of the invoice lines (expense()), so it belongs to the line total
		// and no document-level charge is sent.
		le.setValue(le.getValue().add(trosak));
		// Tax-exclusive equals the line total because the allowance and charge totals below are
		// zero.
		TaxExclusiveAmountType te = new TaxExclusiveAmountType(le.getValue());
		te.setCurrencyID(CURRENCY_ID);

		TaxInclusiveAmountType ti = new TaxInclusiveAmountType(f.getIznos());
		ti.setCurrencyID(CURRENCY_ID);

		// The discounts are line allowances, already taken off the line total; none is sent at
		// document level.
		AllowanceTotalAmountType t = new AllowanceTotalAmountType(BigDecimal.ZERO);
		t.setCurrencyID(CURRENCY_ID);

		ChargeTotalAmountType c = new ChargeTotalAmountType(BigDecimal.ZERO);
		c.setCurrencyID(CURRENCY_ID);

		BigDecimal prepaid = prepaid(advanceList);

		PrepaidAmountType p = new PrepaidAmountType(prepaid);
		p.setCurrencyID(CURRENCY_ID);

		PayableAmountType pa = new PayableAmountType(f.getIznos().subtract(prepaid));
		pa.setCurrencyID(CURRENCY_ID);

		m.setLineExtensionAmount(le);
		m.setTaxExclusiveAmount(te);
		m.setTaxInclusiveAmount(ti);
		m.setAllowanceTotalAmount(t);
		m.setChargeTotalAmount(c);
		m.setPrepaidAmount(p);
		m.setPayableAmount(pa);

		return m;
	}

	/**
	 * For retail with a radnajedinica, the value is getIznosBezPorezaMaloprodaja over the items.
	 * Otherwise it is getVrednostRobe() plus getVrednostUsluga() minus getRabatUkupno(), e.g. 800
	 * + 300 - 100 = 1000.
	 */
	protected LineExtensionAmountType lineExtensionAmount() {
		LineExtensionAmountType le = new LineExtensionAmountType();
		if (f.getRadnajedinica() != null && f.izMaloprodaje()) {
			le.setValue(f.getIznosBezPorezaMaloprodaja(f.getArtikalfakturas()));
		} else {
			le.setValue(f.getVrednostRobe().add(f.getVrednostUsluga()).subtract(f.getRabatUkupno()));
		}
		return le;
	}

	/**
	 * Sum of getIznos() over the advances; an empty list gives zero, and the list must not be
	 * null.
	 */
	private BigDecimal prepaid(List<Uplata> advanceList) throws Exception {
		BigDecimal prepaid = BigDecimal.ZERO;
		for (Uplata uplata : advanceList) {
			prepaid = prepaid.add(uplata.getIznos());
		}
		return prepaid;
	}
	
	/**
	 * A non-empty constructor list is returned as is. Otherwise the query selects Uplata rows
	 * whose poDokumentu is this document's id and whose tip is the configured
	 * ZATVARANJE_AVANSOM_KUPAC value.
	 */
	protected List<Uplata> advanceList() throws Exception {
		if (advanceList != null && advanceList.size() > 0) {
			return advanceList;
		} else {
			return PzEntityManager.getList(
					"SELECT u FROM Uplata u WHERE u.poDokumentu = " + f.getIdDok()
					+ " AND u.tip = '" + TipDokumentConfig.get().ZATVARANJE_AVANSOM_KUPAC + "'");
		}
	}

	private AllowanceChargeType allowanceCharge() throws Exception {
		BigDecimal amount = trosak();
		if (amount == null) {
			return null;
		}
		AllowanceChargeType a = new AllowanceChargeType();
		a.setChargeIndicator(true);
		a.addAllowanceChargeReason(new AllowanceChargeReasonType("Trosak"));

		AmountType value = new AmountType(amount);
		value.setCurrencyID(CURRENCY_ID);
		a.setAmount(value);

		BaseAmountType base = new BaseAmountType(f.getVrednostRobe().subtract(f.getRabatUkupno()));
		base.setCurrencyID(CURRENCY_ID);
		a.setBaseAmount(base);

		String oznTarGr = f.getFakturaParameterValue("DOD_TROS_TG");
		Tarifnagrupa t = PzEntityManager.find(Tarifnagrupa.class, oznTarGr);

		if (t != null) {
			a.addTaxCategory(taxCategory(t));
		}

		return a;
	}

	/**
	 * Reads DOD_TROS_IZNOS, where null or empty means there is no extra. In retail the value is
	 * treated as gross, so DOD_TROS_TG_IZNOS is subtracted when present; e.g. 120 with tax 20
	 * gives 100. A non-numeric value makes the BigDecimal constructor throw NumberFormatException.
	 */
	protected BigDecimal trosak() {
		String amount = f.getFakturaParameterValue("DOD_TROS_IZNOS");
		if (amount == null || "".equals(amount)) {
			return null;
		}

		if (f.izMaloprodaje()) {
			BigDecimal tax = trosakTaksa();
			if (tax != null) {
				return new BigDecimal(amount).subtract(tax);		
			}
		}
		return new BigDecimal(amount);
	}

	/**
	 * Tax of the extra read from DOD_TROS_TG_IZNOS, or null when missing or empty.
	 */
	private BigDecimal trosakTaksa() {
		String amount = f.getFakturaParameterValue("DOD_TROS_TG_IZNOS");
		if (amount == null || "".equals(amount)) {
			return null;
		}
		return new BigDecimal(amount);
	}

	/**
	 * Wraps the given text as the single note of a new payment terms element.
	 */
	private PaymentTermsType paymentTerms(String note) {
		PaymentTermsType p = new PaymentTermsType();
		p.addNote(new NoteType(note));
		return p;
	}

	/**
	 * The delivery date is the date of supply; the location is the customer's address with the
	 * fixed COUNTRY_CODE.
	 */
	protected DeliveryType delivery() {
		DeliveryType d = new DeliveryType();
		d.setActualDeliveryDate(date(f.getDatPrometa()));

		Komitent k = f.getKomitent();
		LocationType l = new LocationType();
		l.setAddress(postalAddress(k.getAdresa(), k.getPostBroj(), k.getGrad(), COUNTRY_CODE));

		d.setDeliveryLocation(l);
		return d;
	}

	/**
	 * One reference per linked Faktura, carrying only its document number; returns null when none
	 * are linked so the field stays unset.
	 */
	private List<DocumentReferenceType> despatchDocumentList() {
		if (f.getFakturas() == null || f.getFakturas().size() == 0) {
			return null;
		}

		List<DocumentReferenceType> list = new ArrayList<DocumentReferenceType>();

		for (Faktura o : f.getFakturas()) {
			DocumentReferenceType ref = new DocumentReferenceType();
			ref.setID(o.getOznDokumenta());
			list.add(ref);
		}
		return list;
	}

	/**
	 * When the document has its own account string, only the part before the first comma is used,
	 * so "A,B" gives "A"; otherwise the base class account applies.
	 */
	@Override
	protected String getBankAccount() {
		if (f.getTekuciRacun() == null) {
			return super.getBankAccount();
		} else {
			return f.getTekuciRacun().split(",")[0];
		}
	}

}
