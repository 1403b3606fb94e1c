package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * How tracks are played: straight from their source.
 */
public enum StreamType {
    STREAM
}
