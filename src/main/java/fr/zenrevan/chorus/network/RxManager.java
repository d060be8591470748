package fr.zenrevan.chorus.network;

import io.reactivex.CompletableTransformer;
import io.reactivex.FlowableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the managers: the threading their chains share. Work runs on the io scheduler; callers
 * that touch views observe on the main thread themselves.
 */
public class RxManager {

    protected <T> SingleTransformer<T, T> defaultThreads() {
        return upstream -> upstream.subscribeOn(Schedulers.io());
    }

    protected CompletableTransformer defaultThreadsCompletable() {
        return upstream -> upstream.subscribeOn(Schedulers.io());
    }

    /**
     * For state streams (processors): observers get the latest value, off the caller's thread.
     */
    protected <T> FlowableTransformer<T, T> defaultProcessor() {
        return upstream -> upstream.onBackpressureLatest().observeOn(Schedulers.io());
    }
}
