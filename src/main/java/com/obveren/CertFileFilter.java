/*
 * Limits a Swing file chooser to directories and files ending in .p12 or .pfx, with a localized
 * description.
 */
package com.obveren;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

final class CertFileFilter
    extends FileFilter {

    public final boolean accept(final File file) {
        // Suffix checks are case-sensitive, so "cert.P12" is rejected; directories always pass so
        // users can browse into them.
        if (!file.isDirectory()
            && !file.getAbsolutePath().endsWith(".p12")
            && !file.getAbsolutePath().endsWith(".pfx")) {
            return false;
        }
        return true;
    }

    public final String getDescription() {
        return ResourceBundle.getBundle(
            "com/obveren/Bundle").getString("SelectFile.certFile") + " (*.p12, *.pfx)";
    }
}
