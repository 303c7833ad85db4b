package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks: the items in the order shown, the current track (-1 = none), a play
 * order that shuffle() mixes, and the shuffle and repeat modes that advance() and previous()
 * follow. A PlaylistExpander builds it from the screen's four arrays, fetching remote playlist
 * entries; a PlaylistLoader keeps it as a JSON file in app storage.
 */
public class Playlist
{
   public enum ShuffleMode
   {
      SEQUENTIAL, SHUFFLE
   }

   public enum RepeatMode
   {
      OFF, ONE_TRACK, ALL_TRACKS
   }

   /** How remote playlist entries are loaded: AUTOMATIC fetches them while the list is built. */
   public enum LoadMode
   {
      AUTOMATIC
   }

   /** Why the list moves on: the user asked (MANUAL) or the track played to its end (COMPLETED). */
   public enum AdvanceReason
   {
      MANUAL, COMPLETED
   }

   /** The assets folder of the app's own tracks; asset entries name a file in it. */
   public static final String ASSET_FOLDER = "audio";

   private static Random random;

   public String id;
   public String name;
   public String folder = ASSET_FOLDER;
   /** The screen the list belongs to; the playback notification opens it. */
   public String ownerClassName;
   public String author;
   public String category;
   public String description;
   public String artwork;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

   private final List<AudioItem> items;
   private final int[] order;
   private int currentIndex = -1;

   Playlist(List<AudioItem> items)
   {
      this.items = items;
      order = new int[items.size()];
      for (int i = 0; i < order.length; i++)
      {
         order[i] = i;
      }
   }

   /** Readies the random source that shuffle() uses. */
   public static synchronized void prepare()
   {
      if (random == null)
      {
         random = new Random();
      }
   }

   /** True when an entry of the arrays is a remote playlist, which only EXPAND can fill in. */
   public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
   {
      String[] types = context.getResources().getStringArray(typesArrayRes);
      String[] files = context.getResources().getStringArray(filesArrayRes);
      for (int i = 0; i < types.length && i < files.length; i++)
      {
         if (typeOf(types[i]) == AudioItem.Type.REMOTE_PLAYLIST && !TextUtils.isEmpty(files[i]))
         {
            return true;
         }
      }
      return false;
   }

   /** The types array spells each entry kind as its AudioItem.Type name. */
   static AudioItem.Type typeOf(String type)
   {
      return AudioItem.Type.valueOf(type.trim());
   }

   public int size()
   {
      return items.size();
   }

   public boolean isValidIndex(int index)
   {
      return index >= 0 && index < items.size();
   }

   /** The item at index, or null when there is none. */
   public AudioItem getItem(int index)
   {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public int getCurrentIndex()
   {
      return currentIndex;
   }

   /** An index that names no item leaves no current track. */
   public void setCurrentIndex(int index)
   {
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   public boolean isCurrentTrack(int position)
   {
      return position >= 0 && position == currentIndex;
   }

   public String getUrl(int position)
   {
      AudioItem item = getItem(position);
      return item != null ? item.url : null;
   }

   public int indexOf(AudioItem item)
   {
      for (int i = 0; i < items.size(); i++)
      {
         if (items.get(i).isSameAs(item))
         {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String url)
   {
      for (int i = 0; i < items.size(); i++)
      {
         if (TextUtils.equals(items.get(i).url, url))
         {
            return i;
         }
      }
      return -1;
   }

   /** The very same list object. */
   public boolean matches(Object other)
   {
      return this == other;
   }

   /** The same playlist with the same items, whether or not the same object. */
   public boolean isSameAs(Playlist other)
   {
      if (other == null || !TextUtils.equals(id, other.id) || other.size() != size())
      {
         return false;
      }
      for (int i = 0; i < items.size(); i++)
      {
         if (!items.get(i).isSameAs(other.items.get(i)))
         {
            return false;
         }
      }
      return true;
   }

   /** The same items in the same play order, so shuffling one of them again is not needed. */
   public boolean isSameOrder(Playlist other)
   {
      if (other == null || other.size() != size())
      {
         return false;
      }
      for (int k = 0; k < order.length; k++)
      {
         if (!items.get(order[k]).isSameAs(other.items.get(other.order[k])))
         {
            return false;
         }
      }
      return true;
   }

   /** Mixes the play order; the current track comes first, so the rest follow it. */
   public void shuffle()
   {
      prepare();
      for (int k = order.length - 1; k > 0; k--)
      {
         int j = random.nextInt(k + 1);
         int swap = order[k];
         order[k] = order[j];
         order[j] = swap;
      }
      int current = playPosition();
      if (current > 0)
      {
         order[current] = order[0];
         order[0] = currentIndex;
      }
   }

   /**
    * Moves to the next track of the play order. A track that ended plays again with ONE_TRACK;
    * past the last track the list starts over with ALL_TRACKS, else no track is current.
    */
   public void advance(AdvanceReason reason)
   {
      if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
      {
         return;
      }
      int next = isValidIndex(currentIndex) ? playPosition() + 1 : 0;
      if (next >= order.length && repeatMode == RepeatMode.ALL_TRACKS)
      {
         next = 0;
      }
      currentIndex = next < order.length ? order[next] : -1;
   }

   /** Moves to the track before in the play order; from the first, to the last with ALL_TRACKS. */
   public void previous()
   {
      int before = isValidIndex(currentIndex) ? playPosition() - 1 : 0;
      if (before < 0)
      {
         before = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
      }
      currentIndex = before >= 0 && before < order.length ? order[before] : -1;
   }

   private int playPosition()
   {
      for (int k = 0; k < order.length; k++)
      {
         if (order[k] == currentIndex)
         {
            return k;
         }
      }
      return -1;
   }

   private JSONObject toJson(long savedTimeMillis) throws JSONException
   {
      JSONObject json = new JSONObject();
      json.put("savedTime", savedTimeMillis);
      json.put("id", id);
      json.put("name", name);
      json.put("folder", folder);
      json.put("ownerClassName", ownerClassName);
      json.put("author", author);
      json.put("category", category);
      json.put("description", description);
      json.put("artwork", artwork);
      json.put("shuffleMode", shuffleMode.name());
      json.put("repeatMode", repeatMode.name());
      json.put("currentIndex", currentIndex);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : items)
      {
         tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
               .put("url", item.url).put("type", item.type.name()));
      }
      return json.put("tracks", tracks);
   }

   private static Playlist fromJson(JSONObject json) throws JSONException
   {
      JSONArray tracks = json.getJSONArray("tracks");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < tracks.length(); i++)
      {
         JSONObject track = tracks.getJSONObject(i);
         items.add(new AudioItem(text(track, "title"), text(track, "description"), text(track, "url"),
               AudioItem.Type.valueOf(track.getString("type"))));
      }
      Playlist playlist = new Playlist(items);
      playlist.id = text(json, "id");
      playlist.name = text(json, "name");
      playlist.folder = text(json, "folder");
      playlist.ownerClassName = text(json, "ownerClassName");
      playlist.author = text(json, "author");
      playlist.category = text(json, "category");
      playlist.description = text(json, "description");
      playlist.artwork = text(json, "artwork");
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.setCurrentIndex(json.optInt("currentIndex", -1));
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
      {
         playlist.shuffle();
      }
      return playlist;
   }

   private static String text(JSONObject json, String key) throws JSONException
   {
      return json.isNull(key) ? null : json.getString(key);
   }

   static String readText(InputStream in) throws IOException
   {
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) != -1; )
         {
            out.write(buffer, 0, n);
         }
         return out.toString("UTF-8");
      }
      finally
      {
         in.close();
      }
   }

   private static String at(String[] values, int i)
   {
      return values != null && i < values.length ? values[i] : "";
   }

   /**
    * Builds a playlist from a screen's arrays (files, titles, descriptions, types): one item per
    * entry, except that a remote playlist entry is fetched over HTTP (a plain M3U) and its tracks
    * take its place. build() does the network work, so a list with remote playlists is built on a
    * worker thread; cancel() may come from any thread.
    */
   public static class PlaylistExpander
   {
      public String key;
      public String ownerClassName;
      public LoadMode loadMode = LoadMode.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String author;
      public String category;
      public String description;
      public String artwork;

      private final String name;
      private String[] files = {};
      private String[] titles = {};
      private String[] descriptions = {};
      private String[] types = {};
      private volatile boolean pending;
      private volatile boolean running;
      private volatile boolean cancelled;
      private volatile HttpURLConnection connection;

      /** A list named after the app; the screen sets its key. */
      public PlaylistExpander(Context context)
      {
         this(null, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
      }

      public PlaylistExpander(String id, String name)
      {
         this.key = id;
         this.name = name;
      }

      public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types)
      {
         Resources res = context.getResources();
         return addTracks(res.getStringArray(files), res.getStringArray(titles),
               res.getStringArray(descriptions), res.getStringArray(types));
      }

      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         this.files = files;
         this.titles = titles;
         this.descriptions = descriptions;
         this.types = types;
         pending = true;
         return this;
      }

      /** Tracks given, build not yet begun. */
      public boolean isPending()
      {
         return pending;
      }

      public boolean isRunning()
      {
         return running;
      }

      public boolean isCancelled()
      {
         return cancelled;
      }

      /** Stops the build: a fetch under way is cut off and build() gives null. */
      public void cancel()
      {
         cancelled = true;
         HttpURLConnection current = connection;
         if (current != null)
         {
            current.disconnect();
         }
      }

      /** The playlist, or null when a remote playlist could not be fetched or the build was cancelled. */
      public Playlist build()
      {
         pending = false;
         running = true;
         try
         {
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length && !cancelled; i++)
            {
               AudioItem.Type type = typeOf(types[i]);
               if (type == AudioItem.Type.REMOTE_PLAYLIST && loadMode == LoadMode.AUTOMATIC)
               {
                  items.addAll(fetch(files[i], at(descriptions, i)));
               }
               else
               {
                  items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
               }
            }
            if (cancelled)
            {
               return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = key;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
               playlist.shuffle();
            }
            return playlist;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            return null;
         }
         finally
         {
            running = false;
         }
      }

      private List<AudioItem> fetch(String url, String entryDescription) throws IOException
      {
         URL playlistUrl = new URL(url);
         HttpURLConnection conn = (HttpURLConnection) playlistUrl.openConnection();
         connection = conn;
         try
         {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
               throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return parseM3u(playlistUrl, readText(conn.getInputStream()), entryDescription);
         }
         catch (RuntimeException e)
         {
            // What a connection cut off by cancel() may throw, depending on the HTTP stack.
            if (cancelled)
            {
               throw new IOException("cancelled", e);
            }
            throw e;
         }
         finally
         {
            connection = null;
            conn.disconnect();
         }
      }

      /**
       * One track per URL line, relative ones taken from the playlist's URL; an "#EXTINF:secs,title"
       * line names the next track, and a length of -1 marks a live stream.
       */
      private static List<AudioItem> parseM3u(URL base, String text, String entryDescription) throws IOException
      {
         List<AudioItem> tracks = new ArrayList<AudioItem>();
         String title = null;
         boolean live = false;
         for (String line : text.split("\r?\n"))
         {
            line = line.trim();
            if (line.startsWith("#EXTINF:"))
            {
               int comma = line.indexOf(',');
               live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
               title = comma < 0 ? null : line.substring(comma + 1).trim();
            }
            else if (line.length() > 0 && !line.startsWith("#"))
            {
               String trackUrl = new URL(base, line).toString();
               tracks.add(new AudioItem(TextUtils.isEmpty(title) ? Uri.parse(trackUrl).getLastPathSegment() : title,
                     entryDescription, trackUrl, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
               title = null;
               live = false;
            }
         }
         return tracks;
      }
   }

   /**
    * Keeps a playlist in a JSON file in app storage with the time it was saved: load() reads the
    * file and its save time, getPlaylist() gives the list. The state may be set to CANCELLED from
    * another thread; a cancelled loader reads nothing more.
    */
   public static class PlaylistLoader
   {
      public enum LoaderState
      {
         IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
      }

      public volatile LoaderState state = LoaderState.IDLE;
      public long savedTimeMillis;

      private Playlist playlist;
      private JSONObject json;

      public PlaylistLoader()
      {
      }

      public PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Reads the file. FileNotFoundException when there is none; a file that holds no playlist
       * leaves the loader failed.
       */
      public void load(Context context, String filename) throws IOException
      {
         if (!enter(LoaderState.LOADING))
         {
            return;
         }
         LoaderState end = LoaderState.FAILED;
         try
         {
            json = new JSONObject(readText(context.openFileInput(filename)));
            savedTimeMillis = json.getLong("savedTime");
            end = LoaderState.LOADED;
         }
         catch (JSONException e)
         {
            json = null;
         }
         finally
         {
            leave(end);
         }
      }

      /** The playlist read by load(), or null when there is none. */
      public Playlist getPlaylist(Context context)
      {
         if (json == null || isCancelled())
         {
            return null;
         }
         try
         {
            return fromJson(json);
         }
         catch (JSONException | IllegalArgumentException e)
         {
            leave(LoaderState.FAILED);
            return null;
         }
      }

      /** Writes the playlist given to the constructor, stamped with the time now. */
      public void save(Context context, String filename) throws IOException
      {
         if (playlist == null)
         {
            throw new IOException("no playlist to save");
         }
         if (!enter(LoaderState.SAVING))
         {
            throw new IOException("save cancelled");
         }
         LoaderState end = LoaderState.FAILED;
         try
         {
            savedTimeMillis = System.currentTimeMillis();
            byte[] data = playlist.toJson(savedTimeMillis).toString().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
               out.write(data);
            }
            finally
            {
               out.close();
            }
            end = LoaderState.SAVED;
         }
         catch (JSONException e)
         {
            throw new IOException(e);
         }
         finally
         {
            leave(end);
         }
      }

      public boolean isLoading()
      {
         return state == LoaderState.LOADING;
      }

      public boolean isSaving()
      {
         return state == LoaderState.SAVING;
      }

      public boolean isCancelled()
      {
         return state == LoaderState.CANCELLED;
      }

      public boolean hasFailed()
      {
         return state == LoaderState.FAILED;
      }

      private synchronized boolean enter(LoaderState next)
      {
         if (state == LoaderState.CANCELLED)
         {
            return false;
         }
         state = next;
         return true;
      }

      private synchronized void leave(LoaderState end)
      {
         if (state != LoaderState.CANCELLED)
         {
            state = end;
         }
      }
   }
}
