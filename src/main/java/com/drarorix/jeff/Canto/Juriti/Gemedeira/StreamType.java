package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Whether tracks are played straight from their source or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
