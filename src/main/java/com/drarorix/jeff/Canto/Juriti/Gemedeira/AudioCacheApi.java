package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * The audio cache as its users see it; a listener hears of every status change of an item.
 */
public interface AudioCacheApi {

    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
