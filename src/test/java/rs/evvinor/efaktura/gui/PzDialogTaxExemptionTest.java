/*
 * Loads the sample data and starts the web API, each on copies in the test's temporary folder. It
 * then opens the tax-exemption dialog on another thread and drives it. The combo box offers three
 * reasons with none selected. Confirming with no choice leaves the dialog open. Choosing the third
 * reason shows its description, and confirming returns the code with its category in parentheses
 * and closes the dialog. The server is stopped in finally, so it stops even when an assertion
 * fails.
 */
package rs.evvinor.efaktura.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.efaktura.Swing;
import rs.evvinor.efaktura.TestData;
import rs.evvinor.swing.PzComboBox;

class PzDialogTaxExemptionTest {

    @TempDir
    Path dir;

    @Test
    void chosenReasonComesBackAsCodeAndCategory() throws Exception {
        TestData.load(dir);
        HttpServer server = TestData.startApi(dir);
        try {
            Future<String> code = Swing.aside(() -> PzDialogTaxExemption.getTaxExemptionCode(null));
            PzComboBox cbCode = Swing.await(PzComboBox.class, Swing.named("cbCode"));
            PzDialogTaxExemption dialog = (PzDialogTaxExemption) SwingUtilities.getWindowAncestor(cbCode);
            assertEquals("Izaberite osnov za oslobodjenje od PDV-a",
                    Swing.find(dialog, JLabel.class, Swing.named("lblOpis")).getText());
            assertEquals(3, cbCode.getItemCount());
            assertEquals(-1, cbCode.getSelectedIndex());

            Swing.click(dialog, "Potvrdi");
            // Nothing has been chosen yet, so confirming must not close the dialog or complete the
            // Future.
            assertTrue(dialog.isShowing(), "nothing chosen, the dialog stays");

            // The selection is changed on the event thread, so the description pane is updated by
            // the time invokeAndWait returns.
            SwingUtilities.invokeAndWait(() -> cbCode.setSelectedIndex(2));
            assertEquals("Prenos celokupne imovine, koji se ne smatra prometom",
                    Swing.find(dialog, JTextPane.class, Swing.named("txtExemption")).getText());
            // Swing.click searches the whole window of the given component for the labelled
            // button, so passing btnOK only picks the dialog; the button it presses is found by
            // its text.
            Swing.click(Swing.find(dialog, JButton.class, Swing.named("btnOK")), "Potvrdi");
            assertEquals("PDV-RS-6-1-1 (O)", code.get(10, TimeUnit.SECONDS));
            assertFalse(dialog.isShowing());
        } finally {
            server.stop(0);
        }
    }
}
