// Stand-in for the ERP that loads this extension: the host program, with its settings manager,
// session and local-machine settings. Its main is the host's part of the start: it loads the data
// file, loads the extension and runs one command the way the host's screens would.
package rs.evvinor.core;

import com.google.gson.GsonBuilder;

import java.io.File;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.EDokument;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.efaktura.EDokumentImporter;
import rs.evvinor.efaktura.EDokumentTransport;
import rs.evvinor.efaktura.EDokumentValidator;
import rs.evvinor.efaktura.EAvansniRacunExporter;
import rs.evvinor.efaktura.EFakturaExporter;
import rs.evvinor.efaktura.EOdobrenjeExporter;
import rs.evvinor.efaktura.EZaduzenjeExporter;
import rs.evvinor.efaktura.PzExtensionLoader;
import rs.evvinor.efaktura.gui.PzDialogAttachments;
import rs.evvinor.efaktura.gui.PzDialogTaxExemption;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.globals.TipDokumentConfig;

public class PzApplication {
    private static PzApplication application;

    private final PzSettingsManager settingsManager = new PzSettingsManager();
    private final PzLocalMachineUserSettings localMachineUserSettings = new PzLocalMachineUserSettings();
    private final PzSession session;

    public PzApplication(Pzuser user) {
        this.session = new PzSession(user);
        application = this;
    }

    public static PzApplication getApplication() {
        return application;
    }

    public PzSettingsManager getSettingsManager() {
        return settingsManager;
    }

    public PzSession getSession() {
        return session;
    }

    public PzLocalMachineUserSettings getLocalMachineUserSettings() {
        return localMachineUserSettings;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("PzApplication <data.json> settings | validate|export|export-advance|export-note"
                    + "|exemption|send|send-advance|send-note <idDok> | registered <sfrKomitent> | import <file.xml>");
            System.exit(2);
        }
        PzEntityManager.load(new File(args[0]));
        new PzExtensionLoader().initExtension(new PzApplication(new Pzuser(System.getProperty("user.name"))));
        try {
            Object result = run(args[1], args.length > 2 ? args[2] : null);
            if (result != null) {
                System.out.println(result);
            }
        } catch (PzInfoException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            // the open Swing threads would otherwise keep the start running
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static Object run(String command, String arg) throws Exception {
        switch (command) {
        case "settings":
            getApplication().getSettingsManager().showDialog();
            return null;
        case "validate":
            Faktura faktura = PzEntityManager.find(Faktura.class, arg);
            EDokumentValidator.create(faktura != null ? faktura : find(ZaduzenjeOdobrenje.class, arg)).validate();
            return "Dokument je ispravan";
        case "export":
            new EFakturaExporter(find(Faktura.class, arg)).init().export(null);
            return null;
        case "export-advance":
            new EAvansniRacunExporter(find(Faktura.class, arg)).init().export(null);
            return null;
        case "export-note":
            ZaduzenjeOdobrenje z = find(ZaduzenjeOdobrenje.class, arg);
            (z.getTip().equals(TipDokumentConfig.get().KNJIZNO_ODOBRENJE_KUPCA) ? new EOdobrenjeExporter(z)
                    : new EZaduzenjeExporter(z)).init().export(null);
            return null;
        case "exemption":
            faktura = find(Faktura.class, arg);
            String code = PzDialogTaxExemption.getTaxExemptionCode(null);
            if (code != null) {
                faktura.setFakturaParameterValue("TAX_EXEMPTION", code);
                PzEntityManager.save();
            }
            return code;
        case "send":
            faktura = find(Faktura.class, arg);
            EDokumentTransport transport = EDokumentTransport.createTransport();
            return stored(transport.uploadInvoice(faktura, null, PzDialogAttachments.getDocumentReferences(null)));
        case "send-advance":
            return stored(EDokumentTransport.createTransport().uploadAdvance(find(Faktura.class, arg)));
        case "send-note":
            return stored(EDokumentTransport.createTransport().uploadCreditNote(find(ZaduzenjeOdobrenje.class, arg)));
        case "registered":
            return EDokumentTransport.createTransport().isCompanyRegistered(find(Komitent.class, arg));
        case "import":
            return new EDokumentImporter().fromXML(arg);
        default:
            throw new PzInfoException("Nepoznata komanda: " + command);
        }
    }

    private static <T> T find(Class<T> type, String key) throws PzInfoException {
        T entity = PzEntityManager.find(type, key);
        if (entity == null) {
            throw new PzInfoException(type.getSimpleName() + " " + key + " ne postoji");
        }
        return entity;
    }

    /** Keeps the record of a sent document in the data file and gives it back as JSON. */
    private static String stored(EDokument e) throws Exception {
        PzEntityManager.persist(e);
        PzEntityManager.save();
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").setPrettyPrinting().create().toJson(e);
    }
}
