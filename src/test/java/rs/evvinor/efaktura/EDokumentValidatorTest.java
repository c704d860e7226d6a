/*
 * Checks EDokumentValidator on invoice 101 after small JSON edits to the sample data. The sample
 * passes, each broken field yields its own message, and foreign partners skip the domestic checks.
 * The exporter's init gathers every message into one exception.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.exceptions.PzInfoException;

class EDokumentValidatorTest {

    @TempDir
    Path dir;

    /**
     * Loads the store with the edit applied, validates invoice 101 and returns the messages in the
     * order the validator added them. An empty list means the invoice is valid.
     */
    private List<String> errors(Consumer<JsonObject> edit) throws Exception {
        TestData.load(dir, edit);
        List<String> errors = new ArrayList<>();
        EDokumentValidator.create(PzEntityManager.find(Faktura.class, 101)).validate(errors);
        return errors;
    }

    private static JsonObject partner(JsonObject root) {
        // The partner is the komitent nested in the first Faktura record, so edits there change
        // the buyer that the tests validate.
        return TestData.entity(root, "Faktura", 0).getAsJsonObject("komitent");
    }

    @Test
    void exporterStopsWithEveryMessageAtOnce() throws Exception {
        TestData.load(dir, root -> {
            TestData.entity(root, "Faktura", 0).addProperty("datum", "2020-01-01");
            TestData.entity(root, "Firma", 0).addProperty("email", "office@primer");
            partner(root).addProperty("pib", "102345676");
            partner(root).remove("grad");
        });
        // The messages come joined by CRLF in check order: document date, company e-mail, partner
        // PIB, partner city.
        PzInfoException e = assertThrows(PzInfoException.class,
                () -> new EFakturaExporter(PzEntityManager.find(Faktura.class, 101)).init());
        assertEquals("Datum dokumenta mora biti danasnji\r\n"
                + "E-mail adresa vaseg preduzeca nije validna\r\n"
                + "PIB komitenta nije ispravan\r\n"
                + "Komitent nema definisan grad", e.getMessage());
    }

    @Test
    void sampleInvoiceIsValid() throws Exception {
        assertEquals(List.of(), errors(root -> { }));
    }

    @Test
    void foreignPartnerIsNotCheckedForDomesticNumbers() throws Exception {
        assertEquals(List.of(), errors(root -> {
            // domaciKomitent 0 marks a foreign partner, for whom a non-numeric PIB and a missing
            // e-mail are not errors.
            partner(root).addProperty("domaciKomitent", 0);
            partner(root).addProperty("pib", "DE123");
            partner(root).remove("email");
        }));
    }

    @Test
    void jbkjsMustHaveFiveDigits() throws Exception {
        // A four-digit value fails; only five digits pass.
        assertEquals(List.of("JBKJS broj komitenta nije ispravan"), errors(root -> partner(root)
                .getAsJsonArray("komitentparameters").get(0).getAsJsonObject().addProperty("value", "1234")));
    }

    @Test
    void companyOutsideVatMayNotChargeIt() throws Exception {
        // Without VAT status, every article line that carries a rate is reported, with one message
        // per article code.
        assertEquals(List.of("Artikal A-100 ima nedozvoljenu stopu PDV.", "Artikal N-7 ima nedozvoljenu stopu PDV."),
                errors(root -> TestData.entity(root, "Firma", 0).addProperty("pdvObveznik", 0)));
    }

    @Test
    void vatPayerNeedsARateAndNoNegativeAmount() throws Exception {
        // Removing taksas from the first line gives the missing-rate message, and a price of -1 on
        // the second line gives the negative one.
        assertEquals(List.of("Artikal A-100 nema definisanu stopu PDV", "Artikal N-7 ima negativnu kolicinu ili cenu."),
                errors(root -> {
                    JsonObject lines = TestData.entity(root, "Faktura", 0);
                    lines.getAsJsonArray("artikalfakturas").get(0).getAsJsonObject().remove("taksas");
                    lines.getAsJsonArray("artikalfakturas").get(1).getAsJsonObject().addProperty("prodCena", -1);
                }));
    }
}
