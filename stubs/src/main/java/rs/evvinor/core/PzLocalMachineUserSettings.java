// Stand-in for the ERP that loads this extension: settings of this user on this machine, kept in
// the user's Java preferences so that they outlive one run.
package rs.evvinor.core;

import java.util.prefs.Preferences;

public class PzLocalMachineUserSettings {
    private final Preferences preferences = Preferences.userNodeForPackage(PzLocalMachineUserSettings.class);

    public Object getProperty(String key) {
        return preferences.get(key, null);
    }

    public void setProperty(String key, String value) {
        preferences.put(key, value);
    }
}
