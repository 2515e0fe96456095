/*
 * Stand-in for the house-ads loader: there is no ad server here, so each request reports an empty
 * list.
 */
package com.ads.loader;

import android.content.Context;

import com.ads.model.AdImage;
import com.ads.model.AdItem;

import java.util.ArrayList;

public class AdLoader {

    public interface AdLoadListener {
        void onImagesLoaded(String appId, ArrayList<AdImage> images, String type);

        void onLoadFinished(boolean loaded);

        void onItemsLoaded(String appId, ArrayList<AdItem> items);
    }

    private final AdLoadListener listener;

    public AdLoader(Context context, AdLoadListener listener) {
        this.listener = listener;
    }

    public void requestAdItems(String appId) {
        listener.onItemsLoaded(appId, new ArrayList<AdItem>());
        listener.onLoadFinished(false);
    }

    public void requestAdImages(String appId) {
        listener.onImagesLoaded(appId, new ArrayList<AdImage>(), "");
        listener.onLoadFinished(false);
    }
}
