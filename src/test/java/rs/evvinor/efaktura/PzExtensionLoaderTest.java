/*
 * Checks that loading the extension registers one E-Faktura settings tab and exposes the running
 * application and the logged user. It then drives that tab: the tab shows the stored API URL, key
 * and switches, and saving writes the edits back to the parameters.
 */
package rs.evvinor.efaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.efaktura.podesavanja.PnlEFaktura;
import rs.evvinor.swing.PzPanelInt;
import rs.evvinor.swing.fields.PzTextField;

class PzExtensionLoaderTest {

    @TempDir
    Path dir;

    @Test
    void loadingAddsTheEFakturaSettingsTab() throws Exception {
        TestData.load(dir);
        List<PzPanelInt> panels = PzApplication.getApplication().getSettingsManager().getPanelIntList();
        // Only one settings panel is expected, the one this extension adds.
        assertEquals(1, panels.size());
        assertEquals("E-Faktura", panels.get(0).getTabName());
        assertSame(PzApplication.getApplication(), PzExtensionLoader.getInstance().getApplication());
        assertSame(PzApplication.getApplication().getSession().getLoggedUser(), PzExtensionLoader.getLoggedUser());
    }

    @Test
    void settingsTabShowsTheStoredValuesAndHandsOnTheEdits() throws Exception {
        File data = TestData.load(dir);
        // showDialog is modal, so it runs off the test thread while Swing.await waits for the
        // panel.
        Future<?> dialog = Swing.aside(() -> {
            PzApplication.getApplication().getSettingsManager().showDialog();
            return null;
        });
        PnlEFaktura panel = Swing.await(PnlEFaktura.class);
        // The fields are found by the sample values they show, which also checks that the panel
        // loaded them.
        PzTextField url = Swing.find(panel, PzTextField.class, t -> t.getVal().equals("http://localhost:8811"));
        PzTextField key = Swing.find(panel, PzTextField.class, t -> t.getVal().equals("primer-api-kljuc"));
        SwingUtilities.invokeAndWait(() -> {
            url.setVal("http://localhost:9000");
            key.setVal("");
            // The first checked box found is the one tied to EFAKTURA; the attach-PDF setting is
            // left as it was.
            Swing.find(panel, JCheckBox.class, JCheckBox::isSelected).setSelected(false);
        });
        Swing.click(panel, "Sacuvaj");
        dialog.get(10, TimeUnit.SECONDS);

        // Reloading from the data file checks what the save stored; the blank key comes back as
        // null.
        PzEntityManager.load(data);
        assertEquals("false", PzParameter.getParameterValue("EFAKTURA"));
        assertEquals("http://localhost:9000", PzParameter.getParameterValue("EFAKTURA_API_URL"));
        assertEquals(null, PzParameter.getParameterValue("EFAKTURA_API_KEY"));
        assertEquals(true, PzParameter.getBoolean("EFAKTURA_ATTACH_PDF", false));
    }
}
