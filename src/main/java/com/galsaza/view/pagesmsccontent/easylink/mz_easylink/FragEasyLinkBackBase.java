/*
 * Gives the device-add pages a shared header whose back and next buttons call overridable hooks,
 * plus helpers that set the header's texts and visibility on a page's root view. Subclasses
 * inflate a layout that contains the header ids, pass its root to initPageView, and override
 * onBack and onNext as needed.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.WifiResultsUtil;

/** Base of the device-add pages: the header (back, title, next) that each page layout includes. */
public class FragEasyLinkBackBase extends Fragment {

    /** Binds the header's back and next to onBack and onNext. */
    public void initPageView(View root) {
        // The ids must exist in the given root, or findViewById returns null and this throws.
        root.findViewById(R.id.veasy_link_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        root.findViewById(R.id.veasy_link_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    /**
     * The support library wraps each page's view in a frame of its own; pages keep their view
     * across onCreateView, so it leaves that frame here to be shown again when the page returns.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check skips pages whose view is null or a single widget.
        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).removeAllViews();
        }
    }

    /** Pages that were opened on the back stack pop themselves; on the flow's first page, back leaves the flow. */
    public void onBack() {
        // When entries remain on the stack the base does nothing, so a page that must go back one
        // step overrides this.
        if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        }
    }

    /**
     * Does nothing by default; pages with a next action override it.
     */
    public void onNext() {
    }

    /** False only when the phone is on a device's own network and that device is not on the router. */
    public boolean isDeviceInternetConnected() {
        DeviceItem device = WifiResultsUtil.getDirectLinkedDevice();
        // A null device means the phone is not on a device's own network, which counts as
        // connected; otherwise the result rests only on netStat being 2.
        return device == null || device.devStatus.netStat == 2;
    }

    public void setBackText(View root, String text) {
        ((TextView) root.findViewById(R.id.veasy_link_prev)).setText(text);
    }

    public void setNextText(View root, String text) {
        ((TextView) root.findViewById(R.id.veasy_link_next)).setText(text);
    }

    public void setTitleText(View root, String text) {
        ((TextView) root.findViewById(R.id.vtxt_title)).setText(text);
    }

    public void setHeaderVisible(View root, boolean visible) {
        // GONE frees the header's space, while the three setters below use INVISIBLE so the header
        // keeps its layout.
        root.findViewById(R.id.id_header).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackVisible(View root, boolean visible) {
        root.findViewById(R.id.veasy_link_prev).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNextVisible(View root, boolean visible) {
        root.findViewById(R.id.veasy_link_next).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitleVisible(View root, boolean visible) {
        root.findViewById(R.id.vtxt_title).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
