/*
 * Outcome of a vTuner token request, reported on the main thread; the token itself is stored in
 * VTunerTokerItem and is not passed here.
 */
package com.galsaza.action.vtuner;

public interface IVTunerTokenCallback {

    void onSuccess();

    void onFailure(Throwable error);
}
