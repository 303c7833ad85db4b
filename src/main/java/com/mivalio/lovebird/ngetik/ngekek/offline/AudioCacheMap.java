package com.mivalio.lovebird.ngetik.ngekek.offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The offline cache index: a record (CacheItem) per track URL, in least-recently-used order and
 * bounded in size. When it grows past its size it drops its least recently used records that are
 * not pinned and deletes their files; pinned records (kept downloads) are never dropped. It is
 * thread-safe: the service changes it on the main thread while the saver writes it on another.
 * The cache files live in "audio_cache" under java.io.tmpdir, which Android sets to the app's
 * cache directory (the map is built before any Context is at hand).
 */
public class AudioCacheMap
{
   /** Told when the map has deleted the file of a record it dropped. */
   public interface CacheEventListener
   {
      void onFileDeleted(String key, String filename, boolean success);
   }

   /** The placeholder for "no map". */
   public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

   private static final int FORMAT = 0x41434d31;
   /** Numbers file names across all maps of the process, so no two downloads share a file. */
   private static final AtomicInteger nextName = new AtomicInteger(1);

   volatile AudioCacheHandle.CacheStatusCallback statusListener;
   volatile CacheEventListener eventListener;

   private final int cacheSize;
   private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

   public AudioCacheMap(int cacheSize, CacheEventListener listener)
   {
      this.cacheSize = cacheSize;
      this.eventListener = listener;
   }

   public void setProgress(String key, int progress)
   {
      change(key, progress, null, null, null);
   }

   public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
   {
      change(key, progress, status, null, null);
   }

   public void setStatus(String key, CacheItem.CacheState status)
   {
      change(key, null, status, null, null);
   }

   public void setPinned(String key, boolean pinned)
   {
      change(key, null, null, pinned, null);
   }

   /** Records the file for key; a path in the cache directory is kept as its name. */
   public void setPath(String key, String path)
   {
      File file = new File(path);
      change(key, null, null, null, directory.equals(file.getParent()) ? file.getName() : path);
   }

   /** True when key has a kept (pinned) file. */
   public synchronized boolean isCached(String key)
   {
      CacheItem item = items.get(key);
      return item != null && item.pinned && item.filename.length() > 0;
   }

   public synchronized boolean contains(String key)
   {
      return key != null && items.containsKey(key);
   }

   public synchronized CacheItem.CacheState getStatus(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   /** A copy of key's record, or an empty one. */
   public synchronized CacheItem getItem(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item.copy() : CacheItem.empty();
   }

   /**
    * The path of key's file ("" when it has none). A name that is no key is taken as a file name
    * in the cache directory, as the screens pass CacheItem.filename.
    */
   public synchronized String getCachedFilePath(String key)
   {
      CacheItem item = items.get(key);
      return resolve(item != null ? item.filename : key);
   }

   /** Where the download of key's file is written until it is complete. */
   public String getTempFilePath(String key)
   {
      String path = getCachedFilePath(key);
      return path.length() > 0 ? path + FileDownloader.PARTIAL_SUFFIX : "";
   }

   public String getDirectory()
   {
      return directory;
   }

   /** A new path in the cache directory for a download of key, named after the URL's extension. */
   public synchronized String allocateTempPath(String key)
   {
      String extension = "";
      String name = key.replaceAll("[?#].*", "");
      name = name.substring(name.lastIndexOf('/') + 1);
      if (name.matches(".*\\.[A-Za-z0-9]{1,5}"))
      {
         extension = name.substring(name.lastIndexOf('.')).toLowerCase();
      }
      while (true)
      {
         String filename = "a" + nextName.getAndIncrement() + extension;
         File file = new File(directory, filename);
         if (!file.exists() && !new File(file.getPath() + FileDownloader.PARTIAL_SUFFIX).exists() && !isUsed(filename))
         {
            return file.getPath();
         }
      }
   }

   /**
    * Merges other's records into this map. Where both hold a key, other's record wins, except that
    * a pinned record (a kept file) is not replaced by an unpinned one.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      if (other == null || other == this)
      {
         return;
      }
      Map<String, CacheItem> entries = other.snapshot();
      List<String[]> dropped = new ArrayList<String[]>();
      synchronized (this)
      {
         for (Map.Entry<String, CacheItem> entry : entries.entrySet())
         {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().pinned || !mine.pinned)
            {
               items.put(entry.getKey(), entry.getValue());
            }
            trim(entry.getKey(), dropped);
         }
      }
      deleteDropped(dropped);
   }

   /** Writes the records, least recently used first. */
   void writeTo(OutputStream stream) throws IOException
   {
      Map<String, CacheItem> entries = snapshot();
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(FORMAT);
      out.writeInt(entries.size());
      for (Map.Entry<String, CacheItem> entry : entries.entrySet())
      {
         CacheItem item = entry.getValue();
         out.writeUTF(entry.getKey());
         out.writeUTF(item.filename);
         out.writeBoolean(item.pinned);
         out.writeUTF(item.state.name());
         out.writeInt(item.progress);
      }
      out.flush();
   }

   /** Reads a map that writeTo wrote. */
   static AudioCacheMap readFrom(InputStream stream, int cacheSize) throws IOException
   {
      DataInputStream in = new DataInputStream(stream);
      if (in.readInt() != FORMAT)
      {
         throw new IOException("Not an audio cache index");
      }
      AudioCacheMap map = new AudioCacheMap(cacheSize, null);
      for (int count = in.readInt(); count > 0; count--)
      {
         String key = in.readUTF();
         CacheItem item = new CacheItem();
         item.filename = in.readUTF();
         item.pinned = in.readBoolean();
         try
         {
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
         }
         catch (IllegalArgumentException ex)
         {
            throw new IOException("Unknown cache state", ex);
         }
         item.progress = in.readInt();
         map.items.put(key, item);
      }
      return map;
   }

   private synchronized Map<String, CacheItem> snapshot()
   {
      Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         copy.put(entry.getKey(), entry.getValue().copy());
      }
      return copy;
   }

   /** Applies the non-null values to key's record (made if missing) and tells the listeners. */
   private void change(String key, Integer progress, CacheItem.CacheState state, Boolean pinned, String filename)
   {
      if (key == null)
      {
         return;
      }
      boolean changed;
      CacheItem.CacheState now;
      List<String[]> dropped = new ArrayList<String[]>();
      synchronized (this)
      {
         CacheItem item = items.get(key);
         if (item == null)
         {
            item = new CacheItem();
            items.put(key, item);
         }
         CacheItem.CacheState before = item.state;
         boolean wasPinned = item.pinned;
         if (progress != null)
         {
            item.progress = progress;
         }
         if (state != null)
         {
            item.state = state;
         }
         if (pinned != null)
         {
            item.pinned = pinned;
         }
         if (filename != null)
         {
            item.filename = filename;
         }
         changed = item.state != before || item.pinned != wasPinned;
         now = item.state;
         trim(key, dropped);
      }
      AudioCacheHandle.CacheStatusCallback listener = statusListener;
      if (changed && listener != null)
      {
         listener.onStatusChanged(key, now);
      }
      deleteDropped(dropped);
   }

   /** Drops least recently used unpinned records, other than key, while the map is too big. */
   private void trim(String key, List<String[]> dropped)
   {
      Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
      while (items.size() > cacheSize && it.hasNext())
      {
         Map.Entry<String, CacheItem> entry = it.next();
         if (!entry.getValue().pinned && !entry.getKey().equals(key))
         {
            it.remove();
            if (entry.getValue().filename.length() > 0)
            {
               dropped.add(new String[] {entry.getKey(), resolve(entry.getValue().filename)});
            }
         }
      }
   }

   private void deleteDropped(List<String[]> dropped)
   {
      for (String[] record : dropped)
      {
         File file = new File(record[1]);
         if (file.exists())
         {
            boolean success = file.delete();
            CacheEventListener listener = eventListener;
            if (listener != null)
            {
               listener.onFileDeleted(record[0], record[1], success);
            }
         }
      }
   }

   private boolean isUsed(String filename)
   {
      for (CacheItem item : items.values())
      {
         if (item.filename.equals(filename))
         {
            return true;
         }
      }
      return false;
   }

   private String resolve(String name)
   {
      if (name == null || name.length() == 0)
      {
         return "";
      }
      return new File(name).isAbsolute() ? name : new File(directory, name).getPath();
   }
}
