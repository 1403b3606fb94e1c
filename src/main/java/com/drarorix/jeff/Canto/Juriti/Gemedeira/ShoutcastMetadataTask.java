package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a SHOUTcast stream (/7.html on the stream's server) and reads it into
 * a ShoutcastInfo. The page's body holds seven comma-separated fields: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title (which may itself
 * hold commas). A page that does not read so, or an HTTP error, fails the task.
 */
public class ShoutcastMetadataTask extends LoaderTask<String> {

    /** Receiver of a status page: its info, or the text of a page that could not be read. */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        /** html is the text of a bad page for codes -1 and -3. */
        void onError(String html, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastMetadataTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(String streamUri) throws IOException {
        URL pageUrl = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + pageUrl);
            return parse(new String(Playlist.readAll(connection.getInputStream()), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Reads a status page; null when it does not hold the seven fields. */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.setTitle(fields[6].trim());
        return info;
    }
}
