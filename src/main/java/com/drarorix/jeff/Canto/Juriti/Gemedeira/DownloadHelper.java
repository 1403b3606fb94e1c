package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can cancel it.
 */
public class DownloadHelper {

    public interface ProgressListener {
        /** Bytes to read between two progress reports. */
        int getBufferSize();

        /** Reports the bytes read so far; true cancels the download. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Saves uri to saveTo. A failed or cancelled download leaves no file behind; a content type in
     * unacceptableMimeTypes (e.g. an HTML error page) is refused with an IOException.
     */
    public static void download(String uri, File saveTo, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            String mimeType = type == null ? null : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File dir = saveTo.getParentFile();
            if (dir != null)
                dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveTo)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                long nextReport = listener.getBufferSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        if (listener.onProgress(total))
                            return;
                        nextReport = total + listener.getBufferSize();
                    }
                }
                if (listener.onProgress(total))
                    return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                saveTo.delete();
        }
    }
}
