/*
 * Builds a UBL 2.1 e-invoice for one stored document and writes it as UTF-8 XML. Subclasses supply
 * the root object through build(), its writer through builder() and the document's tax exemption
 * code. This base class supplies the shared pieces: supplier and customer parties, tax subtotals
 * and totals, payment means, an embedded PDF of the cached report, and the mod-97 payment
 * reference. init() must run first, because it loads the company record that every tax and
 * supplier choice reads and then validates the data. export() asks the user for a target file, and
 * toXML() marshals the result of build() into that file.
 */
package rs.evvinor.efaktura;

import com.helger.jaxb.IJAXBWriter;
import com.helger.ubl21.UBL21WriterBuilder;
import com.helger.xml.namespace.MapBasedNamespaceContext;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AddressLineType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AddressType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AttachmentType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.ContactType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CountryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.CustomerPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.FinancialAccountType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyIdentificationType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyLegalEntityType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyNameType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyTaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.PaymentMeansType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.SupplierPartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxCategoryType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSchemeType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxSubtotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.EmbeddedDocumentBinaryObjectType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.EndpointIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.PaymentIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxAmountType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.TaxableAmountType;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Firma;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.db.entity.Tarifnagrupa;
import rs.evvinor.db.entity.Tekuciracun;
import rs.evvinor.efaktura.util.XMLUtil;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.swing.PzFileExtensionFilter;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzCacheUtility;

/**
 * T is the stored document being exported and E is the UBL root type that the subclass's build()
 * returns and builder() writes.
 */
public abstract class EDokumentExporter<T extends PzDokument, E> {

	protected static final String PROFILE_ID = "eRacun";
	protected static final String DOCUMENT_CURRENCY_CODE = "RSD";

	protected static final String COUNTRY_SCHEME = "9948";
	protected static final String COUNTRY_CODE = "RS";

	protected static final String CURRENCY_ID = "RSD";

	/**
	 * The source of the customer, the document label, the amounts and the tax lines for every
	 * helper below.
	 */
	private T dokument;
	/**
	 * Null until init() runs, so any tax or supplier helper called before init() fails on it.
	 */
	private Firma firma;
	private File cacheDir;
	/**
	 * Null until setAdditionalDocumentReferences is called; this class only stores and returns the
	 * list.
	 */
	private List<DocumentReferenceType> additionalDocumentReferences;

	public EDokumentExporter(T dokument) {
		this.dokument = dokument;
	}

	/**
	 * The company must be loaded before validation, because the validator is given both the
	 * document and the company. Validation errors propagate as exceptions and the exporter is not
	 * returned.
	 */
	public EDokumentExporter<T, E> init() throws Exception {
		this.firma = PzFirma.getFirma();
		this.cacheDir = PzCacheUtility.getReportCacheDir(dokument);
		validateRequiredData();
		return this;
	}

	public void setAdditionalDocumentReferences(List<DocumentReferenceType> references) {
		this.additionalDocumentReferences = references;
	}

	public List<DocumentReferenceType> additionalDocumentReferences() {
		return this.additionalDocumentReferences;
	}

	public abstract E build() throws Exception;

	protected Firma getFirma() {
		return firma;
	}

	/**
	 * Shows a save dialog, remembers the chosen folder in the local settings, asks before
	 * overwriting, then writes toXML() to the file. Cancelling either dialog writes nothing.
	 */
	public void export(Component parent) throws Exception {
		JFileChooser fc = new JFileChooser();
		String dir = (String) PzApplication.getApplication().getLocalMachineUserSettings()
				.getProperty("E_DOKUMENT_EXPORT_DIR");
		// The default file name is the document label with each "/" turned into "-", because a
		// slash would be read as a path separator.
		String selectedFile = dokument.getOznDokumenta().replace("/", "-") + ".xml";
		PzFileExtensionFilter txtFilter = new PzFileExtensionFilter();
		txtFilter.setExtension(".xml");
		txtFilter.setDescription("XML file (.xml)");
		fc.setFileFilter(txtFilter);
		fc.setSelectedFile(new File((dir != null ? dir + File.separator + selectedFile : selectedFile)));
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			String file = fc.getSelectedFile().getPath();
			dir = new File(file).getParent();
			if (dir != null) {
				PzApplication.getApplication().getLocalMachineUserSettings().setProperty("E_DOKUMENT_EXPORT_DIR", dir);
			}
			// The extension is added after the folder is stored, so a name typed without ".xml"
			// still gets one.
			if (!file.endsWith(".xml")) {
				file += ".xml";
			}

			// Any answer other than OK on the overwrite prompt returns without writing.
			if (new File(file).exists() && PzSwingUtility.daNeDijalog(parent,
					"Fajl sa izabranim imenom postoji. Da li zelite da ga prepisete?", "", null,
					true) != JOptionPane.OK_OPTION) {
				return;
			}
			// Built before the file is opened, so a failure leaves an existing file as it was. The
			// bytes are UTF-8, as the XML declares, whatever the platform's default.
			String xml = toXML();
			FileWriter writer = null;
			try {
				writer = new FileWriter(file, StandardCharsets.UTF_8);
				writer.append(xml);
				JOptionPane.showMessageDialog(parent, "E-Faktura je uspesno eksportovana");
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	protected abstract UBL21WriterBuilder<E> builder();

	/**
	 * Configures the subclass writer for formatted UTF-8 output without schema validation, adds
	 * the "sbt" namespace prefix, and marshals build() into a string. The string is then passed
	 * through XMLUtil.fixNamespaces.
	 */
	public String toXML() throws Exception {

		UBL21WriterBuilder<E> b = builder();
		b.setCharset(StandardCharsets.UTF_8);
		b.setFormattedOutput(true);
		b.setUseSchema(false);
		// The cast requires the builder's namespace context to be a MapBasedNamespaceContext; any
		// other type throws ClassCastException here.
		MapBasedNamespaceContext nsctx = (MapBasedNamespaceContext) b.getNamespaceContext();
		nsctx.addMapping("sbt", "http://mfin.gov.rs/srbdt/srbdtext");
		final StringWriter writer = new StringWriter();
		b.write(build(), new IJAXBWriter.IJAXBMarshaller<E>() {

			@Override
			public void doMarshal(@Nonnull Marshaller m, @Nonnull JAXBElement<E> e) throws JAXBException {
				m.marshal(e, writer);
			}
		});
		String xml = XMLUtil.fixNamespaces(writer.toString());
		System.out.println(xml);
		return xml;
	}

	// ******************** BUILD ********************//

	protected DocumentReferenceType contractReference() {

		// Prefers the customer's BROJ_UGOVORA value as the reference ID. If that is blank, a
		// non-blank JBKJS value makes the document's own label the ID. If neither applies, it
		// returns null.
		Komitentparameter ugovor = dokument.getKomitent().getKomitentparameter("BROJ_UGOVORA");
		Komitentparameter jbkjs = dokument.getKomitent().getKomitentparameter("JBKJS");

		if (isNull(ugovor) == false && isEmpty(ugovor.getValue()) == false) {
			DocumentReferenceType ref = new DocumentReferenceType();
			ref.setID(ugovor.getValue());
			return ref;
		} else if (isNull(jbkjs) == false && (isNull(jbkjs.getValue()) == false && isEmpty(jbkjs.getValue()) == false)) {
			DocumentReferenceType ref = new DocumentReferenceType();
			ref.setID(dokument.getOznDokumenta());
			return ref;
		}
		return null;
	}

	/**
	 * For a company whose getPdvObveznik() is 1, the category comes from the tariff group's rate,
	 * which may also be replaced by the document's exemption. For any other company it is "SS"
	 * with zero percent.
	 */
	protected TaxCategoryType taxCategory(Tarifnagrupa t) {
		if (firma.getPdvObveznik() == 1) {
			// setScale(0) without a rounding mode throws ArithmeticException if the rate has a
			// fractional part, so rates must be whole numbers.
			return taxCategory("VAT", new BigDecimal(t.getStopa()).setScale(0));
		} else {
			return taxCategory("SS", "VAT", BigDecimal.ZERO);
		}
	}

	/**
	 * Like the tariff-group variant, but an exemption code forces a zero percent before
	 * taxCategory(String, BigDecimal) maps it to the exemption's category.
	 */
	protected TaxCategoryType taxCategory(PzADTaksa at) {
		if (firma.getPdvObveznik() == 1) {
			if (documentTaxExemptionCode() != null) {
				return taxCategory("VAT", BigDecimal.ZERO);
			} else {
				return taxCategory("VAT", new BigDecimal(at.getStopa()).setScale(0));
			}
		} else {
			return taxCategory("SS", "VAT", BigDecimal.ZERO);
		}
	}

	/**
	 * A null percent leaves the Percent element out entirely.
	 */
	protected TaxCategoryType taxCategory(String id, String scheme, BigDecimal percent) {
		TaxCategoryType c = new TaxCategoryType();
		c.setID(id);
		if (percent != null) {
			c.setPercent(percent);
		}
		c.setTaxScheme(taxScheme(scheme));
		return c;
	}

	/**
	 * The exemption code must hold at least two whitespace-separated tokens: the first is the
	 * reason code and the second, with its parentheses removed, is the category ID. For example,
	 * "X (Y)" gives category "Y" with reason "X" at zero percent. Without an exemption the
	 * category is "S" at the given percent. The scheme argument is not read; "VAT" is used in both
	 * branches.
	 */
	protected TaxCategoryType taxCategory(String scheme, BigDecimal percent) {
		if (documentTaxExemptionCode() != null) {
			String[] exemption = documentTaxExemptionCode().split("\\s");
			String code = exemption[0];
			String cat = exemption[1].replaceAll("\\(|\\)", "");
			TaxCategoryType c = taxCategory(cat, "VAT", BigDecimal.ZERO);
			c.setTaxExemptionReasonCode(code);
			return c;
		} else {
			return taxCategory("S", "VAT", percent);
		}
	}

	/**
	 * The total's tax amount is the sum of the subtotals' tax amounts after they have been merged
	 * by rate.
	 */
	protected TaxTotalType taxTotal(List<PzTaksaDokument> list) {

		TaxTotalType total = new TaxTotalType();
		List<TaxSubtotalType> s = taxSubTotal(list);
		total.setTaxSubtotal(s);
		total.setTaxAmount(taxAmount(s));
		return total;
	}

	protected TaxTotalType taxTotal() {
		return taxTotal(this.taksaDokuments());
	}

	protected TaxSubtotalType taxSubTotal(PzTaksaDokument t) {
		TaxSubtotalType tax = new TaxSubtotalType();
		tax.setTaxableAmount(taxableAmount(t.getOsnovica()));
		tax.setTaxAmount(taxAmount(t.getIznos()));
		tax.setTaxCategory(taxCategory(t.getTarifnagrupa()));
		return tax;
	}

	/**
	 * For a company whose getPdvObveznik() is 1, the subtotals are either one per tax line, or a
	 * single zero-tax subtotal over the whole document amount when an exemption code exists.
	 * Either list is then merged by percent. Any other company gets one "SS" subtotal over the
	 * document amount with reason code "PDV-RS-33".
	 */
	protected List<TaxSubtotalType> taxSubTotal(List<PzTaksaDokument> list) {

		List<TaxSubtotalType> taxes = new ArrayList<TaxSubtotalType>();

		if (firma.getPdvObveznik() == 1) {
			if (documentTaxExemptionCode() == null) {
				for (PzTaksaDokument t : list) {
					TaxSubtotalType tax = taxSubTotal(t);
					taxes.add(tax);
				}
			} else {
				TaxSubtotalType tax = new TaxSubtotalType();
				tax.setTaxableAmount(taxableAmount(dokument.getIznos()));
				tax.setTaxAmount(taxAmount(BigDecimal.ZERO));
				TaxCategoryType c = this.taxCategory("VAT", BigDecimal.ZERO);
				tax.setTaxCategory(c);
				taxes.add(tax);
			}
			// Merging keys on percent alone, and the first subtotal at a rate absorbs the later
			// ones. For example, lines at 20% with 1000/200 and 500/100 become one subtotal of
			// 1500/300 under the first line's category.
			List<TaxSubtotalType> summary = new ArrayList<TaxSubtotalType>();
			for (TaxSubtotalType tax : taxes) {
				TaxSubtotalType found = findByRate(summary, tax);
				if (found != null) {
					found.setTaxableAmount(found.getTaxableAmountValue().add(tax.getTaxableAmountValue()));
					found.setTaxAmount(found.getTaxAmountValue().add(tax.getTaxAmountValue()));
				} else {
					summary.add(tax);
				}
			}
			taxes = summary;
		} else {
			TaxSubtotalType tax = new TaxSubtotalType();
			tax.setTaxableAmount(taxableAmount(dokument.getIznos()));
			tax.setTaxAmount(taxAmount(BigDecimal.ZERO));
			TaxCategoryType c = this.taxCategory("SS", "VAT", BigDecimal.ZERO);
			c.setTaxExemptionReasonCode("PDV-RS-33");
			tax.setTaxCategory(c);
			taxes.add(tax);
		}
		return taxes;
	}

	protected List<PzTaksaDokument> taksaDokuments() {
		return dokument.getTaksadokuments();
	}

	protected abstract String documentTaxExemptionCode();

	/**
	 * Rebuilds the subtotals on each call rather than caching them, so it reflects the current tax
	 * lines.
	 */
	protected BigDecimal taxableAmount() {
		List<TaxSubtotalType> list = taxSubTotal(taksaDokuments());
		BigDecimal sum = BigDecimal.ZERO;
		for (TaxSubtotalType s : list) {
			sum = sum.add(s.getTaxableAmountValue());
		}
		return sum;
	}

	protected BigDecimal taxAmount() {
		List<TaxSubtotalType> list = taxSubTotal(taksaDokuments());
		BigDecimal sum = BigDecimal.ZERO;
		for (TaxSubtotalType s : list) {
			sum = sum.add(s.getTaxAmountValue());
		}
		return sum;
	}

	/**
	 * Compares with compareTo, so 20 and 20.00 count as the same rate. A category without a
	 * percent would throw NullPointerException here.
	 */
	private TaxSubtotalType findByRate(List<TaxSubtotalType> taxes, TaxSubtotalType tax) {
		TaxSubtotalType found = null;
		Iterator<TaxSubtotalType> iterator = taxes.iterator();
		while (iterator.hasNext() && found == null) {
			TaxSubtotalType temp = iterator.next();
			if (temp.getTaxCategory().getPercentValue()
					.compareTo(tax.getTaxCategory().getPercentValue()) == 0) {
				found = temp;
			}
		}
		return found;
	}

	protected TaxableAmountType taxableAmount(BigDecimal value) {
		TaxableAmountType a = new TaxableAmountType(value);
		a.setCurrencyID(CURRENCY_ID);
		return a;
	}

	protected TaxAmountType taxAmount(BigDecimal value) {
		TaxAmountType a = new TaxAmountType(value);
		a.setCurrencyID(CURRENCY_ID);
		return a;
	}

	/**
	 * An empty list gives a zero tax amount in RSD.
	 */
	protected TaxAmountType taxAmount(List<TaxSubtotalType> subtotals) {
		BigDecimal amount = BigDecimal.ZERO;
		for (TaxSubtotalType s : subtotals) {
			amount = amount.add(s.getTaxAmountValue());
		}
		return taxAmount(amount);
	}

	/**
	 * The supplier's PIB serves as both the endpoint ID and, prefixed with "RS", the tax scheme
	 * company ID.
	 */
	protected SupplierPartyType supplier() throws Exception {

		PartyType p = new PartyType();
		p.setEndpointID(endpointIdType(COUNTRY_SCHEME, firma.getPib()));
		p.addPartyName(partyName(firma.getNaziv()));
		p.setPostalAddress(
				postalAddress(firma.getAdresa(), firma.getPostBroj(), firma.getGrad(), COUNTRY_CODE));
		p.addPartyTaxScheme(partyTaxScheme("VAT", firma.getPib(), COUNTRY_CODE));
		p.addPartyLegalEntity(partyLegalEntity(firma.getMatBroj(), firma.getNaziv()));
		p.setContact(contact(firma.getEmail()));

		SupplierPartyType s = new SupplierPartyType();
		s.setParty(p);
		return s;
	}

	protected CustomerPartyType customer() {

		Komitent k = dokument.getKomitent();

		PartyType p = new PartyType();
		p.setEndpointID(endpointIdType(COUNTRY_SCHEME, k.getPib()));

		// A JBKJS identification is added only when its value is non-blank after trimming.
		Komitentparameter jbkjs = k.getKomitentparameter("JBKJS");

		if (jbkjs != null && jbkjs.getValue() != null && !(jbkjs.getValue().trim()).equals("")) {
			p.addPartyIdentification(partyIdentification("JBKJS", jbkjs.getValue()));
		}
		p.addPartyName(partyName(k.getNaziv()));
		p.setPostalAddress(
				postalAddress(k.getAdresa(), k.getPostBroj(), k.getGrad(), COUNTRY_CODE));
		p.addPartyTaxScheme(partyTaxScheme("VAT", k.getPib(), COUNTRY_CODE));
		p.addPartyLegalEntity(partyLegalEntity(k.getMatBroj(), k.getNaziv()));
		p.setContact(contact(k.getEmail()));

		CustomerPartyType c = new CustomerPartyType();
		c.setParty(p);
		return c;
	}

	protected PartyLegalEntityType partyLegalEntity(String id, String name) {
		PartyLegalEntityType l = new PartyLegalEntityType();
		l.setCompanyID(id);
		l.setRegistrationName(name);
		return l;
	}

	protected ContactType contact(String email) {
		ContactType c = new ContactType();
		c.setElectronicMail(email);
		return c;
	}

	protected PartyTaxSchemeType partyTaxScheme(String scheme, String id, String countryCode) {
		PartyTaxSchemeType t = new PartyTaxSchemeType();
		// The company ID is the country code joined directly to the id, for example "RS" followed
		// by the PIB, with no separator.
		t.setCompanyID(countryCode + id);
		t.setTaxScheme(taxScheme(scheme));
		return t;
	}

	protected TaxSchemeType taxScheme(String id) {
		TaxSchemeType s = new TaxSchemeType();
		s.setID(id);
		return s;
	}

	protected AddressType postalAddress(String address, String post, String city, String countryCode) {

		AddressType a = new AddressType();

		a.setStreetName(address);
		a.setPostalZone(post);
		a.setCityName(city);

		AddressLineType l = new AddressLineType();
		// The single address line joins the parts as address, comma and space, post code, space,
		// city. A null part appears as the text "null".
		l.setLine(address + ", " + post + " " + city);
		a.addAddressLine(l);

		CountryType c = new CountryType();
		c.setIdentificationCode(countryCode);
		a.setCountry(c);

		return a;
	}

	/**
	 * A null date throws NullPointerException.
	 */
	protected LocalDate date(Date date) {
		return date.toLocalDate();
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value before rounding. So decimal(2.675, 2)
	 * yields 2.67, because the double is slightly below 2.675.
	 */
	protected BigDecimal decimal(double val, int scale) {
		return new BigDecimal(val).setScale(scale, RoundingMode.HALF_UP);
	}

	protected EndpointIDType endpointIdType(String scheme, String id) {
		EndpointIDType e = new EndpointIDType();
		e.setSchemeID(COUNTRY_SCHEME);
		e.setValue(id);
		return e;
	}

	protected PartyIdentificationType partyIdentification(String scheme, String id) {
		PartyIdentificationType p = new PartyIdentificationType();
		p.setID(scheme + ":" + id);
		return p;
	}

	protected PartyNameType partyName(String name) {
		PartyNameType n = new PartyNameType();
		n.setName(name);
		return n;
	}

	/**
	 * The payment ID is used exactly as given, and the payee account comes from getBankAccount(),
	 * which may be "".
	 */
	protected PaymentMeansType paymentMeans(String id) {

		PaymentMeansType p = new PaymentMeansType();
		p.setPaymentMeansCode("30");
		p.setPaymentID(Arrays.asList(new PaymentIDType(id)));

		FinancialAccountType f = new FinancialAccountType();
		f.setID(getBankAccount());

		p.setPayeeFinancialAccount(f);
		return p;
	}

	/**
	 * Picks the first account with getPodrazumevani() equal to 1 and falls back to the first
	 * account in the list. No accounts, or any exception during the query, yields "".
	 */
	protected String getBankAccount() {
		try {
			List<Tekuciracun> racuni = PzEntityManager.getList("SELECT r FROM Tekuciracun r WHERE r.firma IS NOT null");
			if (racuni.size() == 0) {
				return "";
			}
			Tekuciracun racun = null;
			for (Tekuciracun temp : racuni) {
				if (temp.getPodrazumevani() == 1) {
					racun = temp;
					break;
				}
			}
			if (racun == null) {
				racun = racuni.get(0);
			}
			return racun.getBrRacuna();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns null when there is no cache directory, when EFAKTURA_ATTACH_PDF is false (it
	 * defaults to true), when no cached report exists, or when PDF export fails. Otherwise it
	 * returns a reference that embeds the PDF bytes.
	 */
	protected DocumentReferenceType originalPDF() {

		if (cacheDir == null) {
			return null;
		}

		if (!PzParameter.getBoolean("EFAKTURA_ATTACH_PDF", true)) {
			return null;
		}

		JasperPrint jp = PzReportManager.loadReportFromCache(dokument, cacheDir);
		if (jp == null) {
			return null;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			JasperExportManager.exportReportToPdfStream(jp, os);
		} catch (JRException e1) {
			PzLogger.getInstance().logException(e1);
			return null;
		}

		DocumentReferenceType ref = new DocumentReferenceType();
		if (dokument.getOznDokumenta() != null) {
			// Slashes become dashes in both the reference ID and the attachment file name,
			// matching the default XML file name in export().
			ref.setID(dokument.getOznDokumenta().replace("/", "-"));
		}

		AttachmentType att = new AttachmentType();

		EmbeddedDocumentBinaryObjectType e = new EmbeddedDocumentBinaryObjectType();
		e.setMimeCode("application/pdf");
		e.setValue(os.toByteArray());
		e.setFilename(dokument.getOznDokumenta().replace("/", "-") + ".pdf");

		att.setEmbeddedDocumentBinaryObject(e);
		ref.setAttachment(att);

		try {
			os.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return ref;
	}

	/**
	 * Delegates to EDokumentValidator, which checks the data against the loaded company; a
	 * PzInfoException stops init().
	 */
	protected void validateRequiredData() throws PzInfoException {
		EDokumentValidator.create(dokument, firma).validate();
	}

	/**
	 * A whitespace-only value counts as empty, just like null.
	 */
	private boolean isEmpty(String value) {
		if (value == null || "".equals(value.trim())) {
			return true;
		}
		return false;
	}

	private boolean isNull(Object val) {
		if (val == null) {
			return true;
		}
		return false;
	}

	protected String kbr(String oznDokumenta) {
		// All non-digit characters are dropped before parsing, so "12/3" becomes 123. A label with
		// no digits makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal brrac = new BigDecimal(oznDokumenta.replaceAll("\\D", ""));

		// quotient minus wholeQuotient is the fractional part of digits×100/97, floored to two
		// places. Multiplied by 97 it falls short of the true remainder by less than 1. intValue
		// truncation therefore still yields exactly 98 minus the remainder.
		BigDecimal quotient = brrac.multiply(new BigDecimal("100")).divide(new BigDecimal("97"), 2, BigDecimal.ROUND_FLOOR);
		BigDecimal wholeQuotient = new BigDecimal(
				(brrac.multiply(new BigDecimal("100")).toBigInteger()).divide(new BigInteger("97")));
		BigDecimal raz = (quotient.subtract(wholeQuotient)).setScale(2, BigDecimal.ROUND_FLOOR);
		int result = new BigDecimal("98").subtract(raz.multiply(new BigDecimal(97).setScale(2, BigDecimal.ROUND_FLOOR)))
				.intValue();

		// The remainder lies between 0 and 96, so the result lies between 2 and 98. Single digits
		// are zero-padded, for example 5 becomes "05".
		return String.format("%02d", result);
	}

	/**
	 * For "12/3": 12300 mod 97 is 78, so kbr is 98 − 78 = 20 and the result is "(mod97) 20-123".
	 */
	protected String pb(String oznDokumenta) {
		return "(mod97) " + this.kbr(oznDokumenta) + "-" + oznDokumenta.replace("/", "");
	}

}
