// Stand-in for the ERP that loads this extension: a parameter of an invoice (such as TAX_EXEMPTION or DOD_TROS_IZNOS).
package rs.evvinor.db.entity;

public class Fakturaparameter extends Parameter {
}
