/*
 * JAXB model of an extension element that holds a list of invoiced prepayment entries followed by
 * one set of reduced totals. JAXB reads and writes the two private fields directly, and propOrder
 * fixes that order in the XML.
 */
package rs.evvinor.efaktura.model;

import com.helger.commons.annotation.CodingStyleguideUnaware;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrbDtExtType", propOrder = { "invoicedPrepaymentAmmount", "reducedTotals" })
@CodingStyleguideUnaware
public class SrbDtExtType {
	// Written as one InvoicedPrepaymentAmmount element per list entry, in list order.
	@XmlElement(name = "InvoicedPrepaymentAmmount", namespace="http://www.w3.org/2001/XMLSchema", required = true)
	private List<InvoicedPrepaymentAmmount> invoicedPrepaymentAmmount;

	@XmlElement(name = "ReducedTotals", namespace="http://www.w3.org/2001/XMLSchema", required = true)
	private ReducedTotals reducedTotals;

	// Returns null until a list is set or an entry is added.
	public List<InvoicedPrepaymentAmmount> getInvoicedPrepaymentAmmount() {
		return invoicedPrepaymentAmmount;
	}

	// Keeps the caller's list itself, so later changes to that list appear in the output.
	public void setInvoicedPrepaymentAmmount(List<InvoicedPrepaymentAmmount> invoicedPrepaymentAmmount) {
		this.invoicedPrepaymentAmmount = invoicedPrepaymentAmmount;
	}
	
	// Creates the list on first use, so entries can be added one by one without calling the setter
	// first.
	public void addInvoicedPrepaymentAmmount(InvoicedPrepaymentAmmount invoicedPrepaymentAmmount) {
		if ( this.invoicedPrepaymentAmmount == null ) this.invoicedPrepaymentAmmount = new ArrayList<InvoicedPrepaymentAmmount>();
		this.invoicedPrepaymentAmmount.add(invoicedPrepaymentAmmount);
	}	

	public ReducedTotals getReducedTotals() {
		return reducedTotals;
	}

	public void setReducedTotals(ReducedTotals reducedTotal) {
		this.reducedTotals = reducedTotal;
	}

}
