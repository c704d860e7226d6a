// Stand-in for the ERP that loads this extension: a named value; the host's settings, and the base
// of the parameters of invoices, invoice lines and partners.
package rs.evvinor.db.entity;

import java.util.List;

import javax.persistence.Id;

public class Parameter {
    @Id
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The parameter of that name in the list, or null. */
    static <P extends Parameter> P find(List<P> list, String name) {
        if (list != null) {
            for (P p : list) {
                if (name.equals(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }
}
