// Stand-in for the ERP that loads this extension: a parameter of an invoice line (such as NEPOKRETNOST).
package rs.evvinor.db.entity;

public class Artikalfakturaparameter extends Parameter {
}
