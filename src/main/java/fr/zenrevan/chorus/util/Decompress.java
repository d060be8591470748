/*
 * Extracts every entry of a zip archive into a target directory, creating that directory on
 * construction and any missing parent folders while unzipping. Entry names are appended to the
 * location by plain string concatenation, so the location is expected to end with a path
 * separator. Entries whose canonical path falls outside it are skipped.
 */
package fr.zenrevan.chorus.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        dirChecker("");
    }

    public void unzip() {
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;

            // Any exception ends the whole extraction and is only logged; files written before it
            // stay on disk.
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Skip entries that would be written outside the target location
                if (!isInsideLocation(ze.getName())) {
                    Log.w("Decompress", "Skipping entry outside target: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // Parent directories are created here when no earlier directory entry made them.
                    File parent = new File(_location + ze.getName()).getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {

                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not of the archive.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.close();
                    }
                }

            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }

    }

    private boolean isInsideLocation(String name) {
        try {
            String base = new File(_location).getCanonicalPath();
            String target = new File(_location + name).getCanonicalPath();
            // Comparing against base plus separator stops a sibling such as "/out2" from matching
            // base "/out"; a name like "../x" canonicalises outside the base and is rejected, and
            // an IOException also rejects the entry.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
