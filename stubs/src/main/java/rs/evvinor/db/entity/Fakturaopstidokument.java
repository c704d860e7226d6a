// Stand-in for the ERP that loads this extension: the link of a note to one invoice, with the tax
// rows the note takes from it.
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

public class Fakturaopstidokument {
    private Faktura faktura;
    private List<Taksaopstidokument> taksafods = new ArrayList<>();

    public Faktura getFaktura() {
        return faktura;
    }

    public List<Taksaopstidokument> getTaksafods() {
        return taksafods;
    }
}
