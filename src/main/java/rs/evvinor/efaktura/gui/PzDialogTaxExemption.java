/*
 * Lets the user pick one tax exemption from a combo box and returns the chosen entry's text.
 * getTaxExemptionCode loads the exemptions through EDokumentTransport, adds one choice per
 * exemption labelled with its key and category, clears any selection and shows the dialog modally.
 * Selecting an entry copies its value, read as a String, into the text pane as a description. The
 * OK button stores the selected choice's text in selected and disposes the dialog, but only when
 * something is selected. Closing the window another way leaves selected null, and that null is
 * what gets returned.
 */
package rs.evvinor.efaktura.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.jdesktop.application.Application;

import rs.evvinor.efaktura.EDokumentTransport;
import rs.evvinor.swing.PzChoice;
import rs.evvinor.swing.PzComboBox;
import rs.evvinor.swing.PzDialog;

public class PzDialogTaxExemption extends JDialog 
{
    private static final long serialVersionUID = 3960049588887577201L;

    private JLabel lblOpis;

    private JButton btnOK;
    private JTextPane txtExemption;
    private PzComboBox cbCode;
    
    /**
     * Null until OK is pressed with an entry selected; it is read back through getSelectedChoice.
     */
    protected String selected;
        
    public PzDialogTaxExemption(JDialog frame)
    {
        super(frame);
        initGUI();
    }

    private void initGUI() 
    {
        setTitle("Poresko oslobodjenje");

        try {            
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.columnWidths = new int[] {7, 7};
            // Only row 2, which holds the description pane, has a nonzero weight, so any extra
            // height on resize goes to that pane.
            thisLayout.rowWeights = new double[] {0.0, 0.0, 0.1, 0.0};
            thisLayout.rowHeights = new int[] {7, 7, 7, 7};
            thisLayout.columnWeights = new double[] {0.1, 0.1};
            getContentPane().setLayout(thisLayout);
            
            lblOpis = new JLabel("");
            getContentPane().add(lblOpis, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 20, 20), 0, 0));
            // Component names are the keys the resource map matches when it injects properties at
            // the end of initGUI.
            lblOpis.setName("lblOpis");

            cbCode = new PzComboBox();
            getContentPane().add(cbCode, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
            cbCode.setName("cbCode");
                        
            txtExemption = new JTextPane();
            getContentPane().add(txtExemption, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
            txtExemption.setName("txtExemption");
                        	
            btnOK = new JButton();
            getContentPane().add(btnOK, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 20, 0), 0, 0));
            btnOK.setName("btnOK");
            btnOK.addActionListener(actionListener());
                                    
            // show the description of the selected exemption
            cbCode.addItemListener(new ItemListener() {
                   
                @Override
                public void itemStateChanged(ItemEvent e) 
                {
                    // A selection change also fires a DESELECTED event for the old item, so only
                    // the new selection updates the description.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        txtExemption.setText((String)cbCode.getSelectedChoice().getValue());
                    }
                }
            });
            
            setSize(558, 374);
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private ActionListener actionListener()
    {
        return new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // Index -1 means no entry is selected; the click is then ignored and the dialog
                // stays open.
                if (cbCode.getSelectedIndex() != -1)
                {
                    selected = cbCode.getSelectedChoice().getText();
                    dispose();
                }
            }
        };
    }
    
    /**
     * Appends after any existing entries; nothing is removed first.
     */
    public void setChoices(List<PzChoice> choices)
    {
        for(PzChoice pzChoice : choices)
        {
            cbCode.addItem(pzChoice);
        }
    }
    
    public void addChoice(PzChoice choice)
    {
        cbCode.addItem(choice);
    }
    
    public String getSelectedChoice()
    {
        return selected;
    }
    
    public void clear()
    {
        // Setting index -1 fires no SELECTED event, so the description has to be cleared
        // explicitly on the next line.
        cbCode.setSelectedIndex(-1);
        txtExemption.setText("");
    }
    
    public static String getTaxExemptionCode(PzDialog parent) throws Exception
    {
        PzDialogTaxExemption dlg = new PzDialogTaxExemption(parent);
                
        // Any failure loading the exemptions propagates out of this method before the dialog is
        // shown.
        List<EDokumentTransport.TaxExemption> exemptions = EDokumentTransport.createTransport().getTaxExemptions();
        for (EDokumentTransport.TaxExemption e : exemptions)
            dlg.addChoice(new PzChoice(e.getKey() + " (" + e.getCategory() + ")", e.getText()));
        
        // The dialog starts with no entry selected and an empty description, so OK does nothing
        // until the user picks one.
        dlg.clear();
        
        dlg.setLocationRelativeTo(parent);
        dlg.setModal(true);
        // Blocks until the OK handler disposes the dialog or the user closes it, because modality
        // was set first.
        dlg.setVisible(true);
        return dlg.getSelectedChoice();
    }

}
