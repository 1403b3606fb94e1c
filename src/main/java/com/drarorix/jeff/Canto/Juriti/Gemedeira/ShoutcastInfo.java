package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Status of a SHOUTcast stream as its server reports it: listeners, bitrate and the song now
 * playing. The shared empty() instance stands for a stream with no status.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline, 1 when a source is on air. */
    public int status;
    public int currentListeners;
    /** Unique listeners among the current ones. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** Kilobits per second. */
    public int bitrate;
    private String title = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title != null ? title : "";
    }
}
