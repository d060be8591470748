/*
 * RoboSpice service whose cache lives in a robospice-cache folder under the app cache directory
 * and is trimmed after each successful request. createCacheManager registers two file persisters,
 * one for large input streams stored in that folder and one for ArrayList results. The custom
 * notifier delivers each success to listeners first, then runs updateCacheDirectory, which logs
 * the folder's contents and removes the entry with the oldest creation date while the folder holds
 * at least 20 MB and more than one file. Only entries of the big-stream persister are ever removed
 * by this trimming.
 */
package fr.zenrevan.chorus.net;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBigInputStreamObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.keysanitation.DefaultKeySanitizer;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.notifier.DefaultRequestListenerNotifier;
import com.octo.android.robospice.request.notifier.RequestListenerNotifier;

import fr.zenrevan.chorus.App;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class CachedSpiceService extends SpiceService {

    private static final int ONE_MB = 1024 * 1024;
    /**
     * 20 * 1048576 = 20971520 bytes; the trim loop runs while the folder size is at or above this.
     */
    private static final int MAX_CACHE_SIZE = 20 * ONE_MB;

    private static final String CACHE_DIRECTORY_NAME = "robospice-cache";
    private static final String TAG = "CachedSpiceService";

    /**
     * Static, yet reassigned by every constructor from the application context, so all instances
     * share the same folder.
     */
    private static File CACHE_DIRECTORY;
    private InFileObjectPersister mObjectPersister;

    public CachedSpiceService() {
        CACHE_DIRECTORY = new File(App.getAppContext().getCacheDir(), CACHE_DIRECTORY_NAME);

        if(!CACHE_DIRECTORY.exists()) {
            CACHE_DIRECTORY.mkdirs();
        }
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // This persister writes into CACHE_DIRECTORY, the folder the trim loop measures, and its
        // keys are the only ones removeLruElement considers.
        mObjectPersister = new InFileBigInputStreamObjectPersister(application, CACHE_DIRECTORY);
        mObjectPersister.setKeySanitizer(new DefaultKeySanitizer());
        cacheManager.addPersister(mObjectPersister);

        // Given no directory, and its keys are never scanned by removeLruElement, so ArrayList
        // results are not removed by the trimming.
        InFileArrayListObjectPersister inFileArrayListObjectPersister = new InFileArrayListObjectPersister(application);
        inFileArrayListObjectPersister.setKeySanitizer(new DefaultKeySanitizer());
        cacheManager.addPersister(inFileArrayListObjectPersister);

        return cacheManager;
    }

    @Override
    protected RequestListenerNotifier createRequestRequestListenerNotifier() {
        return new CustomRequestListenerNotifier();
    }

    private final class CustomRequestListenerNotifier extends DefaultRequestListenerNotifier {

        @Override
        public <T> void notifyListenersOfRequestSuccess(CachedSpiceRequest<T> request, T result, Set<RequestListener<?>> listSet) {
            // Listeners receive the result before any trimming happens.
            super.notifyListenersOfRequestSuccess(request, result, listSet);
            updateCacheDirectory();
        }
    }

    private void updateCacheDirectory() {
        // Create cache dir if needed
        if (!CACHE_DIRECTORY.exists()) {
            CACHE_DIRECTORY.mkdirs();
        }

        // Integer division by ONE_MB, so a folder under 1 MB logs as 0Mo.
        Timber.i("Cache size = " + (FileUtils.sizeOfDirectory(CACHE_DIRECTORY) / ONE_MB) +"Mo");
        Timber.i("Number of files in cache = " + CACHE_DIRECTORY.listFiles().length);

        for (File f:CACHE_DIRECTORY.listFiles()) {
            Timber.d("-- File : " + f.getPath());
            Timber.d("-- Size : " + (FileUtils.sizeOf(f) / ONE_MB));
        }

        // Remove lru element as long as cache is full
        boolean removedOneElement = false;
        // Example: 21 MB over three files removes the oldest entry and rechecks; the loop stops
        // once under 20 MB, when a single file remains even if it alone exceeds the limit, or when
        // removeLruElement reports failure.
        while (FileUtils.sizeOfDirectory(CACHE_DIRECTORY) >= MAX_CACHE_SIZE && CACHE_DIRECTORY.list().length > 1) {
            // The loop ends when nothing can be removed; the flag marks that a pass removed
            // something, so the summary below is logged.
            if (!removeLruElement()) {
                break;
            }
            removedOneElement = true;
        }

        if (removedOneElement) {
            Timber.i("New cache size = " + (FileUtils.sizeOfDirectory(CACHE_DIRECTORY) / ONE_MB) +"Mo");
            Timber.i("Number of files in cache = " + CACHE_DIRECTORY.listFiles().length);

            for (File f:CACHE_DIRECTORY.listFiles()) {
                Timber.d("-- File : " + f.getPath());
                Timber.d("-- Size : " + (FileUtils.sizeOf(f) / ONE_MB));
            }
        }
    }

    /**
     * Picks the key with the smallest creation date, skipping keys whose date cannot be read.
     * Returns false when there is no key or the removal fails, which ends the caller's loop.
     */
    private boolean removeLruElement() {
        long min = Long.MAX_VALUE;

        Object lruKey = null;

        // Iterate through elements
        for (Object o:mObjectPersister.getAllCacheKeys()) {
            long creationTime;
            try {
                creationTime = mObjectPersister.getCreationDateInCache(o);

                // Strict comparison, so among equal creation times the first key met is chosen.
                if (creationTime < min) {
                    min = creationTime;
                    lruKey = o;
                }
            } catch (CacheLoadingException e) {
                e.printStackTrace();
            }
        }

        boolean success = false;

        if (lruKey != null) {
            success = mObjectPersister.removeDataFromCache(lruKey);

            if (success) {
                Timber.i("Lru element removed from cache");
            } else {
                Timber.i("Failed to remove lru element from cache");
            }
        }

        return success;
    }
}
