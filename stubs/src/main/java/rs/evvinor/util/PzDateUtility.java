// Stand-in for the ERP that loads this extension: the database server's date, here this machine's.
package rs.evvinor.util;

import java.sql.Date;
import java.time.LocalDate;

public class PzDateUtility {

    public static Date getServerDate() {
        return Date.valueOf(LocalDate.now());
    }

    public static int getCurrentYear() {
        return LocalDate.now().getYear();
    }
}
