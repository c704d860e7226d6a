// Stand-in for the ERP that loads this extension: the host's printed report of a document, saved
// by JasperReports' JRSaver as <idDok>.jrprint in the cache folder.
package rs.evvinor.reports;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzDokument;

public class PzReportManager {

    /** The cached print of the document, or null when there is none or it can't be read. */
    public static JasperPrint loadReportFromCache(PzDokument dokument, File cacheDir) {
        File file = new File(cacheDir, dokument.getIdDok() + ".jrprint");
        if (!file.isFile()) {
            return null;
        }
        try {
            return (JasperPrint) JRLoader.loadObject(file);
        } catch (JRException e) {
            PzLogger.getInstance().logException(e);
            return null;
        }
    }
}
