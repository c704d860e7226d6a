// Stand-in for the ERP that loads this extension: a file chooser filter for one extension.
package rs.evvinor.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PzFileExtensionFilter extends FileFilter {
    private String extension;
    private String description;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
