/*
 * Swing settings tab for electronic invoicing, with an on/off switch, an API URL, an API key and a
 * PDF-attachment switch. The constructor lays out the controls and then fills them from stored
 * parameters. getParameters turns the current control values back into four named Parameter
 * objects. loadParamaters reads the same four names, so the two sets of names must stay in step
 * for values to round-trip.
 */
package rs.evvinor.efaktura.podesavanja;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelInt;
import rs.evvinor.swing.fields.PzTextField;

public class PnlEFaktura extends PzPanel implements PzPanelInt {

	private static final long serialVersionUID = 1809256981080187931L;
	private JCheckBox cbEFakture;
	private JCheckBox cbPDF;
	private JLabel lblPDF;
	private PzTextField txtApiKey;
	private PzTextField txtApiUrl;
	private JLabel lblApiKey;
	private JLabel lblApiUrl;
	private JLabel lblEFakture;

	public PnlEFaktura() {
		initGUI();
		// Must follow initGUI, since loading writes into the controls that initGUI creates and
		// would otherwise hit null fields.
		loadParamaters(PzEntityManager.getEm());
	}

	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();

			this.setLayout(thisLayout);
			this.setPaintGradient(true);
			this.setGradient(Color.LIGHT_GRAY, Color.WHITE,
					GRADIENT_SOUTH_NORTH);
			this.setPreferredSize(new Dimension(548, 276));

			// lblEFakture
			{
				lblEFakture = new JLabel("E-Fakture ukljucene");
				// Column 0 holds the labels in rows 0 to 3, with each control beside its label in
				// column 1.
				this.add(lblEFakture, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(20, 10, 10, 5), 0, 0));
				lblEFakture.setName("lblEFakture");
			}
			{
				lblApiUrl = new JLabel("API URL");
				this.add(lblApiUrl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 10, 5, 0), 0, 0));
			}
			{
				lblApiKey = new JLabel("API Key");
				this.add(lblApiKey, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 10, 5, 0), 0, 0));
			}
			cbEFakture = new JCheckBox();
			this.add(cbEFakture, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(20, 0, 10, 0), 0, 0));
			txtApiUrl = new PzTextField();
			// The text fields span columns 1 to 3 and fill horizontally, so they stretch with the
			// panel while the checkboxes keep their natural size anchored left.
			this.add(txtApiUrl, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 5, 10), 0, 0));
			txtApiKey = new PzTextField();
			this.add(txtApiKey, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 5, 10), 0, 0));
			{
				lblPDF = new JLabel("Faktura kao prilog");
				this.add(lblPDF, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			cbPDF = new JCheckBox();
			this.add(cbPDF, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 0, 5, 0), 0, 0));
			// Only the fifth row, which is empty, has weight, so extra height collects below the
			// controls and keeps them at the top. The weights on columns 1 to 3 share extra width
			// among the columns the text fields span.
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1 };
			thisLayout.rowHeights = new int[] { 7, 7, 7, 20, 20 };
			thisLayout.columnWeights = new double[] { 0.0, 0.1, 0.1, 0.1 };
			thisLayout.columnWidths = new int[] { 7, 7, 7, 7 };
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public List<Parameter> getParameters() {
		List<Parameter> parametri = new ArrayList<Parameter>();
		Parameter p = new Parameter();
		p.setName("EFAKTURA");
		// Booleans are stored as the text "true" or "false" through string concatenation.
		p.setValue(cbEFakture.isSelected()+"");
		parametri.add(p);
		p = new Parameter();
		p.setName("EFAKTURA_API_URL");
		p.setValue(txtApiUrl.getVal());
		parametri.add(p);
		p = new Parameter();
		p.setName("EFAKTURA_API_KEY");
		p.setValue(txtApiKey.getVal());
		parametri.add(p);
		p = new Parameter();
		p.setName("EFAKTURA_ATTACH_PDF");
		p.setValue(cbPDF.isSelected()+"");
		parametri.add(p);
		return parametri;
	}

	@Override
	public String getTabName() {
		return "E-Faktura";
	}

	@Override
	public void loadParamaters(EntityManager em) {
		PzParameter.getParameterValue("EFAKTURA_API_URL", em);
		// The defaults passed are e-invoicing off, an empty URL and key, and PDF attachment on.
		cbEFakture.setSelected(PzParameter.getBoolean("EFAKTURA", false, em));
		txtApiUrl.setVal(PzParameter.getParameterValue("EFAKTURA_API_URL", "", em));
		txtApiKey.setVal(PzParameter.getParameterValue("EFAKTURA_API_KEY", "", em));
		cbPDF.setSelected(PzParameter.getBoolean("EFAKTURA_ATTACH_PDF", true, em));
	}

}
