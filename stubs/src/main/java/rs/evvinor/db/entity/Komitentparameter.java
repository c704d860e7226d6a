// Stand-in for the ERP that loads this extension: a parameter of a partner (such as JBKJS or BROJ_UGOVORA).
package rs.evvinor.db.entity;

public class Komitentparameter extends Parameter {
}
