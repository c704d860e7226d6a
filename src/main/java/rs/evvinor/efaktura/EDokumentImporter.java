/*
 * Reads a UBL 2.1 invoice XML file from a path into an InvoiceType, unmarshalling it through the
 * library's invoice reader builder.
 */
package rs.evvinor.efaktura;

import com.helger.jaxb.IJAXBReader;
import com.helger.ubl21.UBL21Reader;
import com.helger.ubl21.UBL21ReaderBuilder;

import java.io.File;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

public class EDokumentImporter {

	public InvoiceType fromXML(final String path) {
		UBL21ReaderBuilder<InvoiceType> builder = UBL21Reader.invoice();
		return builder.read(new IJAXBReader.IJAXBUnmarshaller<InvoiceType>() {

			@Nonnull
			@Override
			public JAXBElement<InvoiceType> doUnmarshal(@Nonnull Unmarshaller u, @Nonnull Class<InvoiceType> type)
					throws JAXBException {
				// Unmarshals the file directly; the unchecked cast assumes the root element is an
				// invoice.
				return (JAXBElement<InvoiceType>) u.unmarshal(new File(path));
			}
		});
	}

	/**
	 * Reads one fixed file and prints the parsed invoice to the console.
	 */
	public static void main(String[] args) {
		EDokumentImporter importer = new EDokumentImporter();
		InvoiceType i = importer.fromXML("e:\\development\\efaktura\\TestImport.xml");
		System.out.println(i);
	}

}
