/*
 * Provides one attachment slot: a title field, a path field, and a button that opens a file
 * chooser limited to PDF files up to 20 MB. The chosen path is only stored as text. Later,
 * getDocumentReference reads that file and builds a UBL document reference with the bytes embedded
 * as application/pdf. The ID is the title, or the panel name when the title is empty, with spaces
 * turned into dashes. A blank path or a path to a missing file yields null instead of a reference.
 */
package rs.evvinor.efaktura.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.AttachmentType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_21.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_21.EmbeddedDocumentBinaryObjectType;

import org.jdesktop.application.Application;

import rs.evvinor.swing.util.PzSwingUtility;

public class PzPanelAttachment extends JPanel 
{
    private JTextField txtPath;
    private JTextField txtNaziv;
    
    private JPanel jPanel2;
    private JLabel lblNaziv;
    private JPanel jPanel1;
    private JButton btn;

    /**
     * Used as the border title, the initial title text and the fallback ID.
     */
    private String name;

    /**
     * Shows a single panel in a frame for a standalone look at the layout.
     */
    public static void main(String[] args) 
    {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new PzPanelAttachment(""));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
    
    public PzPanelAttachment(String name)
    {
        // Must be assigned before initGUI, which reads it for the border and the title field.
        this.name = name;
        initGUI();
    }
    
    private void initGUI() {
        try {
            setPreferredSize(new Dimension(420, 91));
            GridBagLayout thisLayout = new GridBagLayout();
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED), name, TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));
            // There are two rows: row 0 holds the title label and field, and row 1 holds the path
            // field and chooser button.
            thisLayout.rowWeights = new double[] {0.1, 0.1};
            thisLayout.rowHeights = new int[] {20, 7};
            thisLayout.columnWeights = new double[] {0.1};
            thisLayout.columnWidths = new int[] {7};
            setLayout(thisLayout);
            jPanel1 = new JPanel();
            add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            txtPath = new JTextField();
            jPanel1.add(txtPath);
            txtPath.setPreferredSize(new Dimension(288, 23));
            txtPath.setName("txtPath");
            btn = new JButton("Izbor dokumenta");
            jPanel1.add(btn);
            btn.addActionListener(onButtonClicked());
                        
            {
                jPanel2 = new JPanel();
                add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                lblNaziv = new JLabel();
                jPanel2.add(lblNaziv);
                lblNaziv.setName("lblNaziv");
            }
            {
                txtNaziv = new JTextField();
                jPanel2.add(txtNaziv);
                txtNaziv.setPreferredSize(new Dimension(312, 23));
                txtNaziv.setText(name);
            }
            // Resource values are injected by component name, so lblNaziv and txtPath are matched
            // through the names set above.
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private ActionListener onButtonClicked()
    {
        return new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // Opens in the user's home directory each time, not at the last chosen path.
                JFileChooser chooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
                chooser.setDialogTitle("Izaberite dokument kao prilog");
                FileNameExtensionFilter restrict = new FileNameExtensionFilter("PDF", "pdf");
                // The filter only narrows what the chooser lists. A name typed by hand can still
                // be anything, so the result is checked again below.
                chooser.setFileFilter(restrict);
                
                // A null parent leaves the chooser without an owner window, and the call blocks
                // until the chooser is closed. The size limit below is 20 * 1024 * 1024 =
                // 20,971,520 bytes; a file of exactly that size passes because only larger ones
                // are rejected.
                int r = chooser.showOpenDialog(null);
                // A rejected file leaves the previous path in place.
                if (r == JFileChooser.APPROVE_OPTION) 
                {
                    // only PDF files up to 20 MB are accepted
                    if (!chooser.getSelectedFile().getName().toLowerCase().endsWith("pdf"))
                        PzSwingUtility.showErrorMessage(PzPanelAttachment.this, "Izabrani dokument mora biti u PDF formatu.");
                    else if (chooser.getSelectedFile().length() > 20 * 1024 * 1024)
                        PzSwingUtility.showErrorMessage(PzPanelAttachment.this, "Fajl je preveliki. Velicina priloga ne sme biti veca od 20 MB.");
                    else
                        txtPath.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        };
    }
    
    private String getPath()
    {
        String path = txtPath.getText();
        // Only an exactly empty field counts as no path; a field holding only spaces is returned
        // as it is.
        return (path.equals("") ? null : path);
    }
    
    /**
     * The whole file is read into memory, and a read failure propagates to the caller as an
     * IOException.
     */
    public DocumentReferenceType getDocumentReference() throws IOException
    {
        String path = getPath();
        if (path == null)
            return null;
        
        File f = new File(path);
        // A path that no longer exists is treated like an empty slot and skipped without any
        // message.
        if (!f.exists())
            return null;
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(Files.readAllBytes(f.toPath()));
        
        // ID falls back to the panel name when no title is entered; spaces become dashes
        DocumentReferenceType ref = new DocumentReferenceType();
        // For example, an untouched default title of Prilog 1 gives the ID Prilog-1.
        ref.setID(txtNaziv.getText().equals("") ? name.replace(" ", "-") : txtNaziv.getText().replace(" ", "-"));
        
        AttachmentType att = new AttachmentType();
        EmbeddedDocumentBinaryObjectType e = new EmbeddedDocumentBinaryObjectType();
        // The MIME code is set to PDF for every attachment, matching the chooser's PDF-only rule.
        e.setMimeCode("application/pdf");
        e.setValue(os.toByteArray());
        att.setEmbeddedDocumentBinaryObject(e);
        ref.setAttachment(att);
        
        try {
            // ByteArrayOutputStream.close has no effect; the bytes were already copied out by
            // toByteArray.
            os.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        
        return ref;
    }    
}
