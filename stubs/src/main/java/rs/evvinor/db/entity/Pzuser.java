// Stand-in for the ERP that loads this extension: a user of the host.
package rs.evvinor.db.entity;

public class Pzuser {
    private String korisnickoIme;

    public Pzuser(String korisnickoIme) {
        this.korisnickoIme = korisnickoIme;
    }
}
