/*
 * Checks that a document and its company and customer data are complete and well formed before an
 * e-invoice is sent. Every check adds a message to a shared list instead of stopping at the first
 * failure, so the user sees all problems at once. validate() throws one PzInfoException with the
 * messages joined by CRLF, and validate(List) lets a caller collect the errors itself. Customer
 * checks run only for domestic customers, and item checks depend on whether the company is a VAT
 * payer.
 */
package rs.evvinor.efaktura;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.entity.Firma;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.efaktura.util.DataValidator;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.util.PzDateUtility;

public class EDokumentValidator 
{	
	private PzDokument dokument;
	private Firma firma;
	
	private EDokumentValidator(PzDokument dokument, Firma firma)
	{
		this.dokument = dokument;
		this.firma = firma;
	}
	
	/**
	 * Loads the current company through PzFirma; the two-argument form takes it from the caller
	 * instead.
	 */
	public static EDokumentValidator create(PzDokument dokument) throws Exception
	{
		Firma f = PzFirma.getFirma();
		return new EDokumentValidator(dokument, f);
	}
	
	public static EDokumentValidator create(PzDokument dokument, Firma f)
	{
		return new EDokumentValidator(dokument, f);
	}
	
	public void validate() throws PzInfoException
	{
		List<String> errors = new ArrayList<>(); 
		validate(errors);
		if (errors.size() > 0)
			throw new PzInfoException(StringUtils.join(errors, "\r\n"));
	}

	public void validate(List<String> errors)
	{
		// Compares the string forms, so the document date must equal today's server date exactly.
		// A null date throws rather than adding a message.
		checkEquals(dokument.getDatum().toString(), PzDateUtility.getServerDate().toString(), 
				"Datum dokumenta mora biti danasnji", errors);
			
		checkEmpty(firma.getPib(), "Nedostaje PIB vaseg preduzeca", errors);
		checkPib(firma.getPib(), "PIB vaseg preduzeca nije ispravan", errors);
		checkEmpty(firma.getMatBroj(), "Nedostaje maticni broj vaseg preduzeca", errors);
		checkMbr(firma.getMatBroj(), "Maticni broj vaseg preduzeca nije ispravan", errors);
		checkEmpty(firma.getEmail(), "Nedostaje email adresa vaseg preduzeca", errors);
		checkPattern(firma.getEmail() == null ? null : firma.getEmail().trim(), "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", 
				"E-mail adresa vaseg preduzeca nije validna", errors);
		
		checkEmpty(dokument.getKomitent(), "Dokument nema povezanog komitenta", errors);
		Komitent k = dokument.getKomitent();
		// Only a customer whose domestic flag is exactly 1 is checked further.
		if (k != null && k.getDomaciKomitent() == 1)
		{
			checkEmpty(k.getPib(), "Komitent nema definisan PIB", errors);
			checkPib(k.getPib(), "PIB komitenta nije ispravan", errors);
			checkEmpty(k.getMatBroj(), "Komitent nema definisan maticni broj", errors);
			checkMbr(k.getMatBroj(), "Maticni broj komitenta nije ispravan", errors);
			checkEmpty(k.getEmail(), "Komitent nema definisanu e-mail adresu", errors);
			checkPattern(k.getEmail(), "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", 
					"E-mail adresa komitenta nije validna", errors);
			checkEmpty(k.getAdresa(), "Komitent nema definisanu poslovnu adresu", errors);
			checkEmpty(k.getGrad(), "Komitent nema definisan grad", errors);	
			
			if (!this.isNull(k.getKomitentparameter("JBKJS")))
			{
				Komitentparameter jbkjs = k.getKomitentparameter("JBKJS");
				if (!this.isEmpty(jbkjs.getValue()))
				{
					// A JBKJS that is present must be exactly five digits, e.g. "12345" passes and
					// "1234" fails.
					checkPattern(jbkjs.getValue(), "\\d{5,5}", "JBKJS broj komitenta nije ispravan", errors);
				}
			}
		}
		
		checkItems(errors);
	}
	
	/**
	 * A string counts as empty only when it is null or ""; a string of spaces passes. Any other
	 * object fails only when null.
	 */
	private void checkEmpty(Object val, String message, List<String> errors)
	{
		if (val instanceof String && isEmpty(val.toString())) errors.add(message);
		else if (isNull(val)) errors.add(message);
	}
	
	private boolean isEmpty(String value)
	{
		if (value == null || "".equals(value)) return true;
		return false;
	}
	
	private boolean isNull(Object val)
	{
		if (val == null) return true;
		return false;
	}
	
	private void checkPattern(String value, String pattern, String message, List<String> errors)
	{
		// Empty values are skipped, so a missing field reports only the checkEmpty message and not
		// a second format error.
		if (isEmpty(value)) return;
		Matcher matcher = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE).matcher(value);
	    if (!matcher.matches())
	    	errors.add(message);
	}
	
	private void checkPib(String value, String message, List<String> errors)
	{
		if (isEmpty(value)) return;
		// A value passes as either a PIB or a JMBG, so personal identification numbers are
		// accepted too.
		if (!DataValidator.isPIBValid(value) && !DataValidator.isJMBGValid(value)) errors.add(message);
	}
	
	private void checkMbr(String value, String message, List<String> errors)
	{
		if (isEmpty(value)) return;
		if (!DataValidator.isMBValid(value) && !DataValidator.isJMBGValid(value)) errors.add(message);
	}
	
	/**
	 * o1 must be non-null, since equals is called on it.
	 */
	private void checkEquals(Object o1, Object o2, String message, List<String> errors)
	{
		if (!o1.equals(o2))
			errors.add(message);
	}
	
	/**
	 * A document with no items gets no item errors.
	 */
	private void checkItems(List<String> errors)
	{
		if (this.dokument.getArtikalDocuments() == null || 
				this.dokument.getArtikalDocuments().size() == 0) return;

		for(PzArtikalDokument a : this.dokument.getArtikalDocuments())
		{
			if (firma.getPdvObveznik() == 1)
			{
				if (a.getTaksa("PDV") == null)
				{
					errors.add("Artikal " + a.getArtikal().getSfrProizvod() + " nema definisanu stopu PDV");
				}
				else
				{
					PzADTaksa t =  a.getTaksa("PDV");
					// Rates are compared at scale 2, so "0" and "0.00" both count as zero and are
					// rejected for a VAT payer.
					if (new BigDecimal(t.getStopa()).setScale(2).compareTo(BigDecimal.ZERO) == 0)
					{
						errors.add("Artikal " + a.getArtikal().getSfrProizvod() + " ima nedozvoljenu stopu PDV.");
					}
				}
				
				// Only a product below zero fails, so one negative factor is rejected while -2 ×
				// -5 = 10 passes.
				if (a.getKolicina() * a.getProdCena().doubleValue() < 0)
				{
					errors.add("Artikal " + a.getArtikal().getSfrProizvod() + " ima negativnu kolicinu ili cenu.");
				}
			}
			else // Neobveznik PDV
			{
				PzADTaksa t =  a.getTaksa("PDV");
				
				// A company that does not pay VAT may have no PDV tax, or one with rate zero; any
				// other rate is rejected.
				if (t != null && new BigDecimal(t.getStopa()).setScale(2).compareTo(BigDecimal.ZERO) != 0)
				{
					errors.add("Artikal " + a.getArtikal().getSfrProizvod() + " ima nedozvoljenu stopu PDV.");
				}
			}
		}
	}
	
}
