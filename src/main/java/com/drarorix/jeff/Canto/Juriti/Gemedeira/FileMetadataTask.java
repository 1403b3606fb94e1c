package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a track given by a file path or a web URL into an
 * AudioItem; fails when the track cannot be read or has none of them.
 */
public class FileMetadataTask extends LoaderTask<String> {

    public FileMetadataTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(String pathOrUrl) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(pathOrUrl))
                retriever.setDataSource(pathOrUrl, new HashMap<String, String>());
            else
                retriever.setDataSource(pathOrUrl);
            return AssetMetadataTask.readTags(retriever, AudioItem.Type.URL);
        } finally {
            retriever.release();
        }
    }
}
