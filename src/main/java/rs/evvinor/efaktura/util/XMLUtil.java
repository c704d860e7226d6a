package rs.evvinor.efaktura.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLUtil {

	// moves the namespace declarations from the SrbDtExt element to the Invoice element
	public static String fixNamespaces(String xml) {
		String result = xml;
		if ( result.contains("<sbt:SrbDtExt") ) {
			// Group 1 is the text after the element name up to the '>' that closes its start tag.
			Matcher m = Pattern.compile("\\<sbt\\:SrbDtExt([^>]+)?\\>").matcher(result);
			if ( m.find() ) {
				String ext = m.group(0);
				String ns = m.group(1);
				if ( ns != null ) {
					result = xml.replace(ext, "<sbt:SrbDtExt>");
					result = result.replace("<Invoice","<Invoice "+ns.trim());
				}
			}
		}
		return result;
	}
}
