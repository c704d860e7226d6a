// Stand-in for the ERP that loads this extension: where the host keeps its printed reports, here
// the folder "cache" beside the data file.
package rs.evvinor.util;

import java.io.File;

import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzEntityManager;

public class PzCacheUtility {

    /** The cache folder, or null when there is none. */
    public static File getReportCacheDir(PzDokument dokument) {
        File dir = new File(PzEntityManager.getDataFile().getAbsoluteFile().getParentFile(), "cache");
        return dir.isDirectory() ? dir : null;
    }
}
