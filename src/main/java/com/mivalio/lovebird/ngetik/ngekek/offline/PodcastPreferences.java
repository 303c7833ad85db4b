package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences
{
   /** Key of the playback mode: a PlaybackMode name. */
   public static final String KEY_PLAYER_TYPE = "podcast_player_type";

   /** The stored playback mode; STREAM when none (or an unknown one) is stored. */
   public static PlaybackMode getPlayerType(Context context)
   {
      String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
      for (PlaybackMode mode : PlaybackMode.values())
      {
         if (mode.name().equals(name)) return mode;
      }
      return PlaybackMode.STREAM;
   }
}
