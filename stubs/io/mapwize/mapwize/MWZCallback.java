/*
 * Local stand-in for the Mapwize SDK's MWZCallback (not the vendor's code; the Mapwize SDK is not
 * served by Maven Central): the answer of an MWZApi call, given on the main thread.
 */
package io.mapwize.mapwize;

public interface MWZCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
