/*
 * Sends stored invoices, advances and notes through EDokumentTransport to a local test API, then
 * checks the XML the API received, the partner look-ups and the error messages. One HTTP server is
 * started before all tests and stopped after them. Each test reloads the store with TestData.load,
 * optionally editing the JSON first, and builds a transport from the stored URL and key. Received
 * documents are found by the invoice id the API returned.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AttachmentType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.EmbeddedDocumentBinaryObjectType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.EDokument;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.exceptions.PzInfoException;

class EDokumentTransportTest {
    /**
     * Shared by every test, so uploads from earlier tests stay in its received folder; lookups go
     * by the returned id, not by file count.
     */
    private static HttpServer server;
    private static Path received;

    @TempDir
    Path dir;

    @BeforeAll
    static void startApi(@TempDir Path apiDir) throws Exception {
        server = TestData.startApi(apiDir);
        // receivedFor reads uploads from this folder, each named by the invoice id the API
        // returned.
        received = apiDir.resolve("received");
    }

    @AfterAll
    static void stopApi() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The document the API received for the record the host got back. */
    private static String receivedFor(EDokument e) throws Exception {
        // The EDokument's stored answer is JSON, and its InvoiceId names the file that the API
        // saved.
        JsonObject answer = JsonParser.parseString(e.getOdgovor()).getAsJsonObject();
        return Files.readString(received.resolve(answer.get("InvoiceId").getAsString() + ".xml"));
    }

    private static void jbkjs(JsonObject root, String value) {
        // Sets the first parameter of the first Komitent record, the parameter that holds that
        // partner's JBKJS.
        TestData.entity(root, "Komitent", 0).getAsJsonArray("komitentparameters").get(0).getAsJsonObject()
                .addProperty("value", value);
    }

    @Test
    void invoiceGoesWithItsAttachmentsAndAdvances() throws Exception {
        TestData.load(dir);
        DocumentReferenceType ref = new DocumentReferenceType();
        ref.setID("Specifikacija");
        AttachmentType att = new AttachmentType();
        EmbeddedDocumentBinaryObjectType pdf = new EmbeddedDocumentBinaryObjectType("%PDF-1.4".getBytes());
        pdf.setMimeCode("application/pdf");
        att.setEmbeddedDocumentBinaryObject(pdf);
        ref.setAttachment(att);

        EDokumentTransport transport = EDokumentTransport.createTransport();
        // The null second argument and the attachments wrapper send the printed original plus one
        // picked document; both are found in the received XML by their cbc:ID.
        String invoice = receivedFor(transport.uploadInvoice(PzEntityManager.find(Faktura.class, 101), null,
                new EDokumentAttachments(List.of(ref))));
        assertTrue(invoice.contains("<cbc:ID>101-2026</cbc:ID>"), "the printed original");
        assertTrue(invoice.contains("<cbc:ID>Specifikacija</cbc:ID>"), "the picked attachment");

        String finalInvoice = receivedFor(transport.uploadInvoice(PzEntityManager.find(Faktura.class, 102), null));
        // Splitting on the tag yields one more piece than there are occurrences, so two advances
        // give three pieces.
        assertEquals(2, finalInvoice.split("<xsd:InvoicedPrepaymentAmmount>").length - 1);
    }

    @Test
    void advanceInvoiceAndNotesAreSentAsTheirUblDocuments() throws Exception {
        TestData.load(dir);
        EDokumentTransport transport = EDokumentTransport.createTransport();
        // 386, 381 and 383 are the prepayment invoice, credit note and debit note codes: note 104
        // goes as a CreditNote and note 105 as an Invoice.
        assertTrue(receivedFor(transport.uploadAdvance(PzEntityManager.find(Faktura.class, 103)))
                .contains("<cbc:InvoiceTypeCode>386</cbc:InvoiceTypeCode>"));
        assertTrue(receivedFor(transport.uploadCreditNote(PzEntityManager.find(ZaduzenjeOdobrenje.class, 104)))
                .contains("<cbc:CreditNoteTypeCode>381</cbc:CreditNoteTypeCode>"));
        assertTrue(receivedFor(transport.uploadCreditNote(PzEntityManager.find(ZaduzenjeOdobrenje.class, 105)))
                .contains("<cbc:InvoiceTypeCode>383</cbc:InvoiceTypeCode>"));
    }

    @Test
    void partnerRegistrationIsAskedByItsNumbers() throws Exception {
        // The edit gives the second Komitent record the matBroj 20555556 before loading. K001
        // keeps its numbers and is expected to be registered; K002 is expected not to be.
        TestData.load(dir, root -> TestData.entity(root, "Komitent", 1).addProperty("matBroj", "20555556"));
        EDokumentTransport transport = EDokumentTransport.createTransport();
        assertTrue(transport.isCompanyRegistered(PzEntityManager.find(Komitent.class, "K001")));
        assertFalse(transport.isCompanyRegistered(PzEntityManager.find(Komitent.class, "K002")));
    }

    @Test
    void jbkjsDecidesWhetherTheInvoiceGoesToCir() throws Exception {
        TestData.load(dir);
        EDokumentTransport transport = EDokumentTransport.createTransport();
        // K001's stored JBKJS gives "Yes" and K002, which has none, gives null. A JBKJS of 54321
        // gives "No", and the unknown 99999 throws with the number in the message.
        assertEquals("Yes", transport.isSendToCir(PzEntityManager.find(Komitent.class, "K001")));
        assertNull(transport.isSendToCir(PzEntityManager.find(Komitent.class, "K002")));

        TestData.load(dir, root -> jbkjs(root, "54321"));
        assertEquals("No", EDokumentTransport.createTransport().isSendToCir(PzEntityManager.find(Komitent.class, "K001")));

        TestData.load(dir, root -> jbkjs(root, "99999"));
        PzInfoException e = assertThrows(PzInfoException.class,
                () -> EDokumentTransport.createTransport().isSendToCir(PzEntityManager.find(Komitent.class, "K001")));
        assertTrue(e.getMessage().startsWith("JBKJS broj kupca (99999) nije ispravan ili nije pronadjen"));
    }

    @Test
    void missingOrWrongAccessEndsInAMessage() throws Exception {
        TestData.load(dir);
        // With only the key blank, the key message comes. Blanking the URL as well brings the URL
        // message, so the URL is checked first.
        PzParameter.setParameterValue("EFAKTURA_API_KEY", "");
        assertEquals("Nedostaje API KEY",
                assertThrows(PzInfoException.class, EDokumentTransport::createTransport).getMessage());
        PzParameter.setParameterValue("EFAKTURA_API_URL", "");
        assertEquals("Nedostaje API URL",
                assertThrows(PzInfoException.class, EDokumentTransport::createTransport).getMessage());

        // The URL is restored to the stored sample value and a wrong key is given. The test API
        // then answers 401, which the transport turns into a PzInfoException that carries the
        // status line.
        PzParameter.setParameterValue("EFAKTURA_API_URL", "http://localhost:8811");
        PzParameter.setParameterValue("EFAKTURA_API_KEY", "pogresan-kljuc");
        EDokumentTransport transport = EDokumentTransport.createTransport();
        PzInfoException e = assertThrows(PzInfoException.class,
                () -> transport.uploadAdvance(PzEntityManager.find(Faktura.class, 103)));
        assertTrue(e.getMessage().startsWith("Slanje E-Fakture nije uspelo: HTTP/1.1 401"), e.getMessage());
    }

    @Test
    void unregisteredBuyerIsRefused() throws Exception {
        // Gives the partner of the third Faktura record a PIB the API does not know. Uploading
        // invoice 103 then fails with the API's 400 and its refusal text.
        TestData.load(dir, root -> TestData.entity(root, "Faktura", 2).getAsJsonObject("komitent")
                .addProperty("pib", "111222339"));
        PzInfoException e = assertThrows(PzInfoException.class,
                () -> EDokumentTransport.createTransport().uploadAdvance(PzEntityManager.find(Faktura.class, 103)));
        assertTrue(e.getMessage().contains("400") && e.getMessage().contains("(PIB 111222339) nije registrovan"),
                e.getMessage());
    }
}
