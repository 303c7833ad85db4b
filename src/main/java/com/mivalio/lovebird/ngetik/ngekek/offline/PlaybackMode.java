package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * How the player plays podcast tracks: STREAM plays them from where they are (asset, file or network).
 */
public enum PlaybackMode
{
   STREAM
}
