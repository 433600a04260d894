package com.galsaza.view.pagesmsccenter;

import com.skin.SkinResourcesUtils;
import com.galsaza.action.vtuner.IVTunerCallback;
import com.galsaza.action.vtuner.IVTunerTokenCallback;
import com.galsaza.action.vtuner.VTunerHttpRequestAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.model.vtuner.VTunerTokerItem;

import java.util.List;

/**
 * Once the token is available, fetches the favorites list and then toggles or refreshes the
 * favorite state of stationId.
 */
class PlayControlFragment$15 implements IVTunerTokenCallback {

    String url;
    boolean add;
    long stationId;
    PlayControlFragment fragment;

    @Override
    public void onSuccess() {
        VTunerHttpRequestAction.request("http://iriver.vtuner.com/setupapp/iriver/asp/browsexml/FavXML.asp?empty=&mac=" + VTunerTokerItem.getInstance().getMac(), new IVTunerCallback() {
            @Override
            public void onSuccess(List<VTunerBaseItem> arr) {
                boolean bLike = false;
                // An empty or null list in add mode means the station cannot already be a
                // favorite, so it is added directly.
                if(arr != null && arr.size() > 0 || !add) {
                    int i = 0;

                    // arr may be null here only when add is false, so the size falls back to 0.
                    for(int size = arr == null ? 0 : arr.size(); i < size; ++i) {
                        VTunerBaseItem item = (VTunerBaseItem)arr.get(i);
                        // Only Station items can match stationId.
                        if(item.type.equals("Station")) {
                            VTunerStationItem sItem = (VTunerStationItem)item;
                            if(sItem.id == stationId) {
                                bLike = true;
                                break;
                            }
                        }
                    }

                    // Without add only the favorite state is refreshed
                    if(!add) {
                        PlayControlFragment.access$5500(fragment, bLike);
                        WAApplication.instance.showProgressDialog(fragment.getActivity(), false, null);
                    } else if(bLike) {
                        fragment.removeFavorite(url, null, stationId);
                    } else {
                        PlayControlFragment.access$5700(fragment, stationId);
                    }

                } else {
                    PlayControlFragment.access$5700(fragment, stationId);
                }
            }

            @Override
            public void onFailure(Throwable arg0) {
                // Both failure paths hide the progress dialog, show the state as not liked and
                // show the same toast.
                WAApplication.instance.showProgressDialog(fragment.getActivity(), false, null);
                PlayControlFragment.access$5500(fragment, false);
                WAApplication.instance.showToast(fragment.getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        });
    }

    @Override
    public void onFailure(Throwable arg0) {
        WAApplication.instance.showProgressDialog(this.fragment.getActivity(), false, null);
        PlayControlFragment.access$5500(this.fragment, false);
        WAApplication.instance.showToast(this.fragment.getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
    }
}
