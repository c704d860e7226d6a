/*
 * Wraps attachment document references; getReferences never returns null.
 */
package rs.evvinor.efaktura;

import java.util.ArrayList;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;

public class EDokumentAttachments {
	
	private List<DocumentReferenceType> references;

	public EDokumentAttachments(List<DocumentReferenceType> references) {
		super();
		this.references = references;
	}

	public List<DocumentReferenceType> getReferences() {
		// A null list yields a new empty one on each call, so anything added to it is lost.
		return references != null ? references : new ArrayList<>();
	}


	
	
}
