/*
 * Binds the final invoice's reduced tax and totals by field access, writing every cac:TaxTotal
 * before cac:LegalMonetaryTotal as propOrder sets. The tax list is filled through addTaxTotal and
 * the monetary total through its setter.
 */
package rs.evvinor.efaktura.model;

import com.helger.commons.annotation.CodingStyleguideUnaware;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.MonetaryTotalType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;

/**
 * The final invoice's tax and totals after the advances are taken off.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReducedTotalsType", propOrder = { "taxTotal", "legalMonetaryTotal" })
@CodingStyleguideUnaware
public class ReducedTotals {
	@XmlElement(name = "TaxTotal", namespace = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2", required = true)
	private List<TaxTotalType> taxTotal;

	@XmlElement(name = "LegalMonetaryTotal", namespace = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2", required = true)
	private MonetaryTotalType legalMonetaryTotal;

	// Null until addTaxTotal runs or a document is read in; otherwise this is the live list that
	// gets marshalled.
	public List<TaxTotalType> getTaxTotal() {
		return taxTotal;
	}

	// Creates the list on first use, as SrbDtExtType does.
	public void addTaxTotal(TaxTotalType taxTotal) {
		if ( this.taxTotal == null ) this.taxTotal = new ArrayList<TaxTotalType>();
		this.taxTotal.add(taxTotal);
	}

	public MonetaryTotalType getLegalMonetaryTotal() {
		return legalMonetaryTotal;
	}

	// Only one monetary total is kept, so a second call replaces the first.
	public void setLegalMonetaryTotal(MonetaryTotalType legalMonetaryTotal) {
		this.legalMonetaryTotal = legalMonetaryTotal;
	}
}
