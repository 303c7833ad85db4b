package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * Where a playlist manager stands with its last request; the managers keep its name in their
 * preferences so that the screens can read it.
 */
public enum PlaylistStatus
{
   UNKNOWN,
   LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
   SAVING, SAVED, ERROR_SAVING
}
