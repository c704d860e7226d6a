// Stand-in for the ERP that loads this extension: the host's log, here standard error.
package rs.evvinor.core.log;

public class PzLogger {
    private static final PzLogger INSTANCE = new PzLogger();

    public static PzLogger getInstance() {
        return INSTANCE;
    }

    public void logException(Exception e) {
        e.printStackTrace();
    }
}
