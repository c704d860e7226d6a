/*
 * Registers the e-invoice settings panel with the host application and exposes the application and
 * the logged-in user through a static instance set in initExtension().
 */
package rs.evvinor.efaktura;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzExtension;
import rs.evvinor.core.gui.defaultWidgets.mainView.TreeElement;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.efaktura.podesavanja.PnlEFaktura;

public class PzExtensionLoader implements PzExtension {
    private TreeElement element;
    private PzApplication application;
    private static PzExtensionLoader instance;

    public void initExtension(PzApplication application) {
        try {
            // The instance is published before anything else. Calling getLoggedUser() before
            // initExtension() has run throws NullPointerException.
            PzExtensionLoader.instance = this;
            this.application = application;
            application.getSettingsManager().getPanelIntList().add(new PnlEFaktura());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void load(){

    }

    private void unload(){

    }

    public PzApplication getApplication() {
        return application;
    }

    public static Pzuser getLoggedUser(){
        return getInstance().getApplication().getSession().getLoggedUser();
    }

    public static PzExtensionLoader getInstance() {
        return instance;
    }
}
