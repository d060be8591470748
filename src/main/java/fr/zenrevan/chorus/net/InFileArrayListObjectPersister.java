/*
 * RoboSpice file persister that stores ArrayList results with Java serialization, one file per
 * cache key. It claims only the exact ArrayList class, reads a file back with ObjectInputStream,
 * and writes either on a new thread or inline depending on the async-save setting. Failures
 * surface as CacheLoadingException or CacheSavingException, except a missing file, which reads as
 * null.
 */
package fr.zenrevan.chorus.net;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import roboguice.util.temp.Ln;

public class InFileArrayListObjectPersister extends InFileObjectPersister<ArrayList>{
    public InFileArrayListObjectPersister(Application application) throws CacheCreationException {
        super(application, ArrayList.class);
    }

    @Override
    public boolean canHandleClass(Class<?> datumClass) {
        // Uses equals rather than isAssignableFrom, so subclasses of ArrayList are not handled
        // here.
        return datumClass.equals(ArrayList.class);
    }

    @Override
    protected ArrayList readCacheDataFromFile(File file) throws CacheLoadingException {
        try {
            FileInputStream fin = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fin);
                // Every element must be deserializable; a missing class or corrupt stream becomes
                // a CacheLoadingException below.
                ArrayList list = (ArrayList) ois.readObject();
                return list;
            } finally {
                // Closing the underlying file stream also releases the file that ObjectInputStream
                // reads from.
                fin.close();
            }
        } catch (FileNotFoundException e) {
            Ln.w("file " + file.getAbsolutePath() + " does not exists", e);
            // A missing file yields null instead of an exception.
            return null;
        } catch (Exception e) {
            throw new CacheLoadingException(e);
        }
    }

    @Override
    public ArrayList saveDataToCacheAndReturnData(final ArrayList data, final Object cacheKey) throws CacheSavingException {
        Ln.v("Saving ArrayList " + data + " into cacheKey = " + cacheKey);
        try {
            // With async saving the data is returned before the file is written, and write errors
            // are only logged, never thrown to the caller.
            if (isAsyncSaveEnabled()) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            serializeData(data, cacheKey);
                        } catch (IOException e) {
                            Ln.e(e, "An error occurred on saving request " + cacheKey + " data asynchronously");
                        }
                    }
                }.start();
            } else {
                serializeData(data, cacheKey);
            }
            return data;
        } catch (Exception e) {
            throw new CacheSavingException(e);
        }
    }

    private void serializeData(final ArrayList data, final Object cacheKey) throws IOException {
        // Opening the stream truncates any earlier file for the same key, so a save replaces the
        // old entry.
        FileOutputStream fout = new FileOutputStream(getCacheFile(cacheKey));
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(data);
            // Closing the object stream flushes its buffered bytes; the finally block still closes
            // the file if writeObject throws.
            oos.close();
        } finally {
            fout.close();
        }
    }
}
