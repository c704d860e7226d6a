/*
 * Drives the attachment dialog through its real windows. getDocumentReferences blocks until the
 * dialog closes, so each test starts it with Swing.aside and reads the result from the Future.
 * Meanwhile the test thread polls the showing windows for panels, fields and buttons, and acts on
 * them on the event thread. Every window is disposed after each test, so the next test's await
 * cannot match a window left open by an earlier one.
 */
package rs.evvinor.efaktura.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.efaktura.EDokumentAttachments;
import rs.evvinor.efaktura.Swing;

class PzDialogAttachmentsTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /** Picks the file with the first panel's chooser button. */
    private static void choose(PzPanelAttachment panel, Path file) throws Exception {
        AbstractButton button = Swing.find(panel, AbstractButton.class, b -> "Izbor dokumenta".equals(b.getText()));
        // invokeLater is used because the click opens the file chooser that the next line waits
        // for; invokeAndWait would hold the test thread for as long as the click's handler runs.
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = Swing.await(JFileChooser.class);
        // approveSelection closes the chooser the way its approve button would, so the panel gets
        // the file set just before.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
    }

    @Test
    void pickedPdfGoesAsAnAttachmentNamedByItsTitle() throws Exception {
        Path pdf = Files.write(dir.resolve("specifikacija.pdf"), "%PDF-1.4 specifikacija".getBytes());
        Path text = Files.writeString(dir.resolve("napomena.txt"), "tekst");
        // The call blocks until the dialog closes, so it runs on another thread; the test waits on
        // the Future only after it has closed the dialog.
        Future<EDokumentAttachments> result = Swing.aside(() -> PzDialogAttachments.getDocumentReferences(null));
        PzPanelAttachment first = Swing.await(PzPanelAttachment.class);
        JTextField path = Swing.find(first, JTextField.class, Swing.named("txtPath"));

        // The text file is chosen first to check the rejection path: an error message appears and
        // the path field stays empty.
        choose(first, text);
        JOptionPane error = Swing.await(JOptionPane.class);
        assertEquals("Izabrani dokument mora biti u PDF formatu.", error.getMessage());
        Swing.click(error, "OK");
        assertEquals("", path.getText());

        choose(first, pdf);
        // The field is filled on the event thread after the chooser closes, so the test polls
        // until it holds the PDF's path instead of reading it at once.
        Swing.await(JTextField.class, t -> t == path && t.getText().equals(pdf.toString()));
        Swing.click(first, "Potvrdi");

        // The 10 second limit makes a dialog that never returns fail the test instead of hanging
        // it. The single reference takes the ID Prilog-1, and the PDF's bytes are embedded
        // unchanged.
        List<DocumentReferenceType> references = result.get(10, TimeUnit.SECONDS).getReferences();
        assertEquals(1, references.size());
        assertEquals("Prilog-1", references.get(0).getIDValue());
        assertArrayEquals(Files.readAllBytes(pdf),
                references.get(0).getAttachment().getEmbeddedDocumentBinaryObjectValue());
    }

    @Test
    void closedDialogGivesNoAttachments() throws Exception {
        Future<EDokumentAttachments> result = Swing.aside(() -> PzDialogAttachments.getDocumentReferences(null));
        PzPanelAttachment panel = Swing.await(PzPanelAttachment.class);
        // Disposing the window stands for the user closing it without confirming; the blocked call
        // must then return an empty list.
        SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(panel)::dispose);
        assertTrue(result.get(10, TimeUnit.SECONDS).getReferences().isEmpty());
    }

    @Test
    void previewShowsThePanelWithItsLabel() throws Exception {
        // Showing the preview must not block the test thread, since the panel is looked up right
        // after the call.
        PzPanelAttachment.main(new String[0]);
        PzPanelAttachment panel = Swing.await(PzPanelAttachment.class);
        assertTrue(SwingUtilities.getWindowAncestor(panel) instanceof JFrame);
        assertEquals("Naziv dokumenta", Swing.find(panel, JLabel.class, Swing.named("lblNaziv")).getText());
    }
}
