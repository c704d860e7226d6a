// Stand-in for the national e-invoice web API and the budget-user (JBKJS/CIR) lookup, which can't
// be reached from here: one small HTTP server on 127.0.0.1:8811 over its own JSON data file (API
// key, registered companies, VAT exemption reasons, budget users). Accepted documents are kept in
// the folder "received" beside that file. It prints one line per request.
package stubs.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class EFakturaApiServer {
    public static final int PORT = 8811;
    private static final String UBL = "urn:oasis:names:specification:ubl:schema:xsd:";
    private static final Gson GSON = new Gson();

    private final Data data;
    private final Path received;
    private int lastId;

    private static class Data {
        String apiKey;
        List<Company> companies;
        List<JsonObject> exemptionReasons;
        List<JsonObject> budgetUsers;
    }

    private static class Company {
        String vatNumber;
        String registrationNumber;
        String jbkjs;
    }

    private EFakturaApiServer(File dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile.toPath()), Data.class);
        received = Files.createDirectories(dataFile.getAbsoluteFile().toPath().resolveSibling("received"));
        try (var files = Files.list(received)) {
            lastId = files.map(p -> p.getFileName().toString().replace(".xml", ""))
                    .filter(n -> n.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0);
        }
    }

    public static HttpServer start(File dataFile) throws IOException {
        EFakturaApiServer api = new EFakturaApiServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/data/api.json"));
        System.out.println("E-Faktura API stand-in on http://127.0.0.1:" + PORT);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            if (path.startsWith("/v1/company/jbbk/")) {
                String jbkjs = path.substring("/v1/company/jbbk/".length());
                JsonObject user = data.budgetUsers.stream().filter(u -> u.get("Jbbk").getAsString().equals(jbkjs))
                        .findFirst().orElse(null);
                status = user == null ? 404 : 200;
                answer = user == null ? "{\"Message\":\"JBKJS " + jbkjs + " nije pronadjen\"}" : user.toString();
            } else if (!data.apiKey.equals(x.getRequestHeaders().getFirst("ApiKey"))) {
                status = 401;
                answer = "{\"Message\":\"Neispravan ApiKey\"}";
            } else if (path.equals("/api/publicApi/sales-invoice/getValueAddedTaxExemptionReasonList")) {
                answer = GSON.toJson(data.exemptionReasons);
            } else if (path.equals("/api/publicApi/Company/CheckIfCompanyRegisteredOnEfaktura")) {
                JsonObject id = GSON.fromJson(body, JsonObject.class);
                boolean registered = data.companies.stream().anyMatch(c -> matches(id.get("VatNumber"), c.vatNumber)
                        && matches(id.get("RegistrationNumber"), c.registrationNumber)
                        && matches(id.get("Jbkjs"), c.jbkjs));
                answer = "{\"EFakturaRegisteredCompany\":" + registered + "}";
            } else if (path.equals("/api/publicApi/sales-invoice/ubl") && x.getRequestMethod().equals("POST")) {
                answer = accept(body);
                status = answer.startsWith("{\"InvoiceId\"") ? 200 : 400;
            } else {
                status = 404;
                answer = "{\"Message\":\"Nepoznata putanja\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"Message\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}";
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A number that was not posted matches any company. */
    private static boolean matches(JsonElement posted, String value) {
        return posted == null || posted.isJsonNull() || posted.getAsString().equals(value);
    }

    /** Takes a UBL Invoice or CreditNote whose buyer is registered; the ids, or the reason it is refused. */
    private synchronized String accept(String xml) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            return "{\"Message\":\"Dokument nije ispravan XML\"}";
        }
        String type = root.getLocalName();
        // This stub checks only the root element's name and namespace here and, below, that the
        // buyer's PIB belongs to a listed company. The public e-invoice service also validates the
        // document's content before accepting it.
        if (!Objects.equals(root.getNamespaceURI(), UBL + type + "-2") || !type.matches("Invoice|CreditNote")) {
            return "{\"Message\":\"Dokument nije UBL Invoice ni CreditNote\"}";
        }
        Element buyer = (Element) root.getElementsByTagNameNS(UBL + "CommonAggregateComponents-2",
                "AccountingCustomerParty").item(0);
        String pib = buyer == null ? null : buyer.getElementsByTagNameNS(UBL + "CommonBasicComponents-2",
                "EndpointID").item(0).getTextContent().trim();
        if (data.companies.stream().noneMatch(c -> c.vatNumber.equals(pib))) {
            return "{\"Message\":\"Kupac (PIB " + pib + ") nije registrovan na sistemu e-faktura\"}";
        }
        // In this stub all three ids come from one local counter. The sales id is the counter plus
        // 1000 and the purchase id is the counter plus 2000, so invoice 7 gives 1007 and 2007. The
        // public service assigns its own ids.
        int invoiceId = ++lastId;
        Files.writeString(received.resolve(invoiceId + ".xml"), xml);
        return "{\"InvoiceId\":" + invoiceId + ",\"SalesInvoiceId\":" + (1000 + invoiceId)
                + ",\"PurchaseInvoiceId\":" + (2000 + invoiceId) + "}";
    }
}
