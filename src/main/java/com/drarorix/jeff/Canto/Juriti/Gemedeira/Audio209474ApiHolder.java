package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Holder of the audio screen's playlist API; the screen keeps one field of this type and clears
 * it when the cache service goes away. It has no members of its own.
 */
public class Audio209474ApiHolder {
}
