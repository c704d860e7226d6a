// Stand-in for the ERP that loads this extension: what the own company and a partner both have.
package rs.evvinor.db;

public abstract class PzSubjekt {
    private String naziv;
    private String pib;
    private String matBroj;
    private String adresa;
    private String postBroj;
    private String grad;
    private String email;

    public String getNaziv() {
        return naziv;
    }

    public String getPib() {
        return pib;
    }

    public String getMatBroj() {
        return matBroj;
    }

    public String getAdresa() {
        return adresa;
    }

    public String getPostBroj() {
        return postBroj;
    }

    public String getGrad() {
        return grad;
    }

    public String getEmail() {
        return email;
    }
}
