package rs.evvinor.efaktura;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.function.Consumer;

import oasis.names.specification.ubl.schema.xsd.invoice_21.InvoiceType;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Pzuser;
import stubs.webapi.EFakturaApiServer;

/**
 * Loads a copy of the sample data in stubs/data into a folder of the test, with today's date on the
 * documents and the test's own edits, then loads the extension the way the host's start does.
 */
public final class TestData {

    public static File load(Path dir, Consumer<JsonObject> edit) throws Exception {
        String text = Files.readString(Path.of("stubs/data/evvinor.json"))
                .replaceAll("\"datum\": \"[0-9-]+\"", "\"datum\": \"" + LocalDate.now() + "\"");
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        edit.accept(root);
        File file = dir.resolve("evvinor.json").toFile();
        Files.writeString(file.toPath(), root.toString());
        Files.createDirectories(dir.resolve("cache"));
        Files.copy(Path.of("stubs/data/cache/101.jrprint"), dir.resolve("cache/101.jrprint"),
                StandardCopyOption.REPLACE_EXISTING);
        PzEntityManager.load(file);
        new PzExtensionLoader().initExtension(new PzApplication(new Pzuser("test")));
        return file;
    }

    public static File load(Path dir) throws Exception {
        return load(dir, root -> { });
    }

    /** Starts the web API stand-in on a copy of its sample data in dir. */
    public static HttpServer startApi(Path dir) throws Exception {
        Files.copy(Path.of("stubs/data/api.json"), dir.resolve("api.json"));
        return EFakturaApiServer.start(dir.resolve("api.json").toFile());
    }

    /** Writes the exporter's XML to a file and reads it back with the importer. */
    public static InvoiceType readBack(Path dir, EDokumentExporter<?, ?> exporter) throws Exception {
        Path xml = dir.resolve("e-dokument.xml");
        Files.writeString(xml, exporter.init().toXML());
        return new EDokumentImporter().fromXML(xml.toString());
    }

    /** The index-th stored entity of that type, to edit. */
    public static JsonObject entity(JsonObject root, String type, int index) {
        return root.getAsJsonArray(type).get(index).getAsJsonObject();
    }
}
