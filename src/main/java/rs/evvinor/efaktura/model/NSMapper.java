package rs.evvinor.efaktura.model;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Prefixes for marshalling SrbDtExtType: "sbt" for the extension, "xsd" for the namespace its
 * elements use, "cbc" and "cac" for the UBL components inside them. Other namespaces keep the
 * suggested prefix.
 */
public class NSMapper extends NamespacePrefixMapper {

	@Override
	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		switch (namespaceUri) {
		case "http://mfin.gov.rs/srbdt/srbdtext":
			return "sbt";
		case "http://www.w3.org/2001/XMLSchema":
			return "xsd";
		case "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2":
			return "cbc";
		case "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2":
			return "cac";
		default:
			return suggestion;
		}
	}
}
