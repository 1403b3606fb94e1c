package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year) of an asset track, given its open descriptor, into
 * an AudioItem; fails when the track cannot be read or has none of them. Closes the descriptor.
 */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor> {

    public AssetMetadataTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(AssetFileDescriptor descriptor) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever, AudioItem.Type.ASSET);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }

    /** The retriever's tags as an AudioItem of the given type, or null when the track has none of them. */
    static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.Type type) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && album == null && artist == null && year == null)
            return null;
        AudioItem tags = new AudioItem(title, null, null, type);
        tags.album = album;
        tags.artist = artist;
        tags.year = year;
        return tags;
    }
}
