/*
 * Maps one deducted advance to XML by direct field access, in the order propOrder fixes: cbc:ID
 * first, then each cac:TaxTotal. The tax list starts null and is filled only through addTaxTotal
 * or by unmarshalling.
 */
package rs.evvinor.efaktura.model;

import com.helger.commons.annotation.CodingStyleguideUnaware;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.TaxTotalType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.IDType;

/**
 * One advance of a final invoice: the advance invoice's ID and its tax breakdown.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoicedPrepaymentAmmountType", propOrder = { "id", "taxTotal" })
@CodingStyleguideUnaware
public class InvoicedPrepaymentAmmount {
	@XmlElement(name = "ID", namespace = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2", required = true)
	private IDType id;

	@XmlElement(name = "TaxTotal", namespace = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2", required = true)
	private List<TaxTotalType> taxTotal;

	public IDType getID() {
		return id;
	}

	public void setID(IDType id) {
		this.id = id;
	}

	// Returns the live list, so changes made by the caller change what is marshalled. It is null
	// until addTaxTotal has run or a document has been read in.
	public List<TaxTotalType> getTaxTotal() {
		return taxTotal;
	}

	// Creates the list on first use, as SrbDtExtType does.
	public void addTaxTotal(TaxTotalType taxTotal) {
		if ( this.taxTotal == null ) this.taxTotal = new ArrayList<TaxTotalType>();
		this.taxTotal.add(taxTotal);
	}
}
