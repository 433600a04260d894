/*
 * Outcome of a vTuner list request; VTunerHttpRequestAction calls both methods on the main thread.
 */
package com.galsaza.action.vtuner;

import com.galsaza.model.vtuner.VTunerBaseItem;

import java.util.List;

public interface IVTunerCallback {

    void onSuccess(List<VTunerBaseItem> items);

    void onFailure(Throwable error);
}
