// Stand-in for the ERP that loads this extension: the session of the user who logged in.
package rs.evvinor.core;

import rs.evvinor.db.entity.Pzuser;

public class PzSession {
    private final Pzuser loggedUser;

    public PzSession(Pzuser loggedUser) {
        this.loggedUser = loggedUser;
    }

    public Pzuser getLoggedUser() {
        return loggedUser;
    }
}
