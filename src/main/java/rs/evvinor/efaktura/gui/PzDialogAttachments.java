/*
 * Shows a modal dialog with two attachment panels and returns what the user picked as
 * EDokumentAttachments. The static getDocumentReferences builds the dialog and makes it modal, so
 * setVisible blocks until the dialog is disposed. Pressing the confirm button runs
 * actionPerformed, which asks each panel for a document reference, stores the non-null ones in the
 * references field and disposes the dialog. The static method then wraps that field. If the window
 * is closed without confirming, the field is still null when it is wrapped.
 */
package rs.evvinor.efaktura.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;

import rs.evvinor.efaktura.EDokumentAttachments;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;

public class PzDialogAttachments extends PzDialog 
{
    private static final long serialVersionUID = -804800124377048463L;

    /**
     * The dialog is fixed at two panels, and Arrays.asList gives a fixed-size list, so add or
     * remove would throw. Each name is that panel's border title and its default attachment ID.
     */
    private List<PzPanelAttachment> panels = Arrays.asList(
            new PzPanelAttachment[] {
                    new PzPanelAttachment("Prilog 1"),
                    new PzPanelAttachment("Prilog 2")
            }
    );
    /**
     * Set only by actionPerformed and read by the static getDocumentReferences after the modal
     * dialog closes.
     */
    private List<DocumentReferenceType> references;

    public PzDialogAttachments(PzDialog frame)
    {
        super(frame);
        initGUI();
    }

    private void initGUI() 
    {
        setTitle("Dodavanje priloga uz E-Fakturu");

        try {            
            BoxLayout thisLayout = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
            getContentPane().setLayout(thisLayout);
            int spacing = 10;
            getContentPane().add(Box.createRigidArea(new Dimension(1, spacing)));
            getContentPane().add(new JLabel("Odaberite dokumente za slanje uz E-Fakturu"));
            
            for (PzPanelAttachment panel : panels)
            {
                getContentPane().add(Box.createRigidArea(new Dimension(1, spacing)));
                getContentPane().add(panel);
                getContentPane().add(Box.createRigidArea(new Dimension(1, spacing)));
            }
            
            JButton btn = new JButton("Potvrdi");
            btn.addActionListener(this);
            getContentPane().add(btn);
            getContentPane().add(Box.createRigidArea(new Dimension(1, spacing)));
            
            pack();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A panel whose path is empty or points to a missing file returns null and is skipped, so
     * picking nothing gives an empty list. An IOException while reading any one file aborts the
     * whole collection.
     */
    private List<DocumentReferenceType> getDocumentReferences() throws IOException
    {
        List<DocumentReferenceType> references = new ArrayList<DocumentReferenceType>();
        for (PzPanelAttachment panel : panels)
        {
            DocumentReferenceType r = panel.getDocumentReference();
            if (r != null)
                references.add(r);
        }
        return references;
    }

    public static EDokumentAttachments getDocumentReferences(PzDialog parent)
    {
        PzDialogAttachments dlg = new PzDialogAttachments(parent);
        // Modality must be set before setVisible so that the call below blocks until
        // actionPerformed disposes the dialog.
        dlg.setModal(true);
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
        return new EDokumentAttachments(dlg.references);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            references = getDocumentReferences();
            // The dialog is disposed only after references is set. On an IOException the handler
            // reports it, and the dialog stays open with references unchanged.
            dispose();
        } catch (IOException e1) {
            PzMysqlExceptionHandler.handle(this, e1);
        }
    }
}
