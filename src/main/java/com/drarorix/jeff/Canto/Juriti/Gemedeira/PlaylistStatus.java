package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Where a playlist manager stands with its list: loading, expanding or saving it, or how the last
 * of those ended. Stored by name in the managers' shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
