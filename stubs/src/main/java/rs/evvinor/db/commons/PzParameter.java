// Stand-in for the ERP that loads this extension: the host's settings, stored as Parameter rows.
// An empty value counts as no value.
package rs.evvinor.db.commons;

import javax.persistence.EntityManager;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Parameter;

public class PzParameter {

    public static String getParameterValue(String name) {
        Parameter p = PzEntityManager.find(Parameter.class, name);
        return p == null || p.getValue() == null || p.getValue().isEmpty() ? null : p.getValue();
    }

    public static String getParameterValue(String name, EntityManager em) {
        return getParameterValue(name);
    }

    public static String getParameterValue(String name, String defaultValue, EntityManager em) {
        String value = getParameterValue(name);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = getParameterValue(name);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static boolean getBoolean(String name, boolean defaultValue, EntityManager em) {
        return getBoolean(name, defaultValue);
    }

    /** Sets the value in the store; PzEntityManager.save() writes it to the file. */
    public static void setParameterValue(String name, String value) {
        Parameter p = PzEntityManager.find(Parameter.class, name);
        if (p == null) {
            p = new Parameter();
            p.setName(name);
            PzEntityManager.persist(p);
        }
        p.setValue(value);
    }
}
