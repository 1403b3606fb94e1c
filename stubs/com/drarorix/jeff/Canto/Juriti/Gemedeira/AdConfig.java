package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * STAND-IN for the ad service's configuration: only the ad positions the screens name.
 */
public class AdConfig {
    public enum AdPosition {
        CONTENT
    }
}
