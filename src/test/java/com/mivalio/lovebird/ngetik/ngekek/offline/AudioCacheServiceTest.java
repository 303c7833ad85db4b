/*
 * Drives AudioCacheService through Robolectric against a local HTTP server, checking both the
 * broadcasts it sends and the files it leaves on disk, and also exercises AudioCacheMap directly.
 * setUp points java.io.tmpdir at the app's cache directory, fills TRACK with repeatable bytes, and
 * collects every cache broadcast into a list. Tests send intents through the current controller,
 * then step the host with runUntil until the wanted broadcast or state appears. tearDown clears
 * the statically registered cache maps the tests name and restores tmpdir, so nothing carries into
 * the next test.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   /**
    * Actions are built as CACHE + "action." + name and broadcasts as CACHE + "broadcast." + name.
    */
   private static final String CACHE = "com.mivalio.lovebird.ngetik.ngekek.offline.AudioCache.";
   /**
    * Prefix for every extra key read or sent, such as FROM_URI, TO_PATH and FILENAME.
    */
   private static final String EXTRA = "com.mivalio.lovebird.ngetik.ngekek.offline.extra.";
   /**
    * 70000 bytes, well over the 1000 the slow handler sends first, so a stalled download is seen
    * as a partial file of exactly 1000 bytes.
    */
   private static final byte[] TRACK = new byte[70000];

   private final AppHost host = new AppHost();
   private final Application app = host.app;
   /**
    * Broadcasts are kept in arrival order and never cleared between steps unless a test does so;
    * last() scans from the end to find the newest one.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   private final String tmpdir = System.getProperty("java.io.tmpdir");
   private LocalHttpServer server;
   private ServiceController<AudioCacheService> controller;
   /**
    * Incremented before each startCommand so every command gets a new start id.
    */
   private int startId;

   @Before
   public void setUp() throws Exception
   {
      // As Android does at app start: java.io.tmpdir is the app's cache directory.
      System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
      // The fixed seed gives the same bytes each run; downloaded files are compared byte for byte
      // against them.
      new Random(7).nextBytes(TRACK);
      // tone.mp3 is served as audio and page.mp3 as HTML, which the error test expects to be
      // refused.
      server = new LocalHttpServer().serve("/tone.mp3", "audio/mpeg", TRACK)
         .serve("/page.mp3", "text/html", "<html></html>".getBytes());
      IntentFilter filter = new IntentFilter();
      // With the default category in the filter, broadcasts that carry that category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"})
      {
         filter.addAction(CACHE + "broadcast." + name);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            broadcasts.add(intent);
         }
      }, filter);
   }

   @After
   public void tearDown()
   {
      host.close();
      server.close();
      for (String name : new String[] {"test_cache.dat", "x_cache.dat", "y_cache.dat"})
      {
         // Registering null under each name drops any map a test saved, loaded or switched to.
         AudioCacheService.registerCacheMap(name, null);
      }
      System.setProperty("java.io.tmpdir", tmpdir);
   }

   @Test
   public void downloadLeavesTheFileInTheCache() throws Exception
   {
      AudioCacheService service = newService();
      String url = server.url("/tone.mp3");
      // The foreground notification is already up as soon as the command is handled, before any
      // bytes arrive.
      send(service, "DOWNLOAD", url);
      Notification note = shadowOf(service).getLastForegroundNotification();
      assertEquals("Downloading", note.extras.getString(Notification.EXTRA_TITLE));

      Intent done = awaitBroadcast("DOWNLOADED");
      String path = service.getCachedFilePath(url);
      assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
      assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
      // The cached file must hold exactly the served bytes.
      assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
      assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
      assertTrue(service.isCached(url));
      // Foreground ends once the download is complete.
      assertTrue(shadowOf(service).isForegroundStopped());

      // Asked for again, it is already there: nothing is downloaded, and the service stays out of the foreground.
      send(service, "DOWNLOAD", url);
      assertEquals(url, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void cancelStopsARunningDownload() throws Exception
   {
      // The handler stalls after 1000 bytes until the latch is released.
      CountDownLatch release = serveSlowly("/slow.mp3");
      AudioCacheService service = newService();
      String url = server.url("/slow.mp3");
      send(service, "DOWNLOAD", url);
      File partial = new File(service.getTempFilePath(url));
      // Waiting for exactly 1000 bytes proves the download is running and blocked mid-transfer.
      host.runUntil(() -> partial.length() == 1000);

      // Cancel is issued and settled while the server is still stalled, and only then is the rest
      // released, so the cancel lands during an active transfer.
      service.cancelDownload(url);
      host.settle();
      release.countDown();
      host.runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
      // The newest STATUS_CHANGE, not the first, must report the cancel.
      assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
      assertFalse(new File(service.getCachedFilePath(url)).exists());
      // Both the final file and the partial temp file are gone afterwards.
      assertFalse(partial.exists());
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void deleteRemovesTheFileAndTheItem() throws Exception
   {
      AudioCacheService service = newService();
      String url = server.url("/tone.mp3");
      send(service, "DOWNLOAD", url);
      awaitBroadcast("DOWNLOADED");
      File file = new File(service.getCachedFilePath(url));

      send(service, "DELETE", url);
      Intent deleted = awaitBroadcast("DELETED");
      assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
      assertFalse(file.exists());
      assertFalse(service.isCached(url));
      // Deleting does not remove the item from the map; it is reset to READY.
      assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
   }

   @Test
   public void savedIndexLoadsInAFreshService() throws Exception
   {
      AudioCacheService first = newService();
      String url = server.url("/tone.mp3");
      send(first, "DOWNLOAD", url);
      awaitBroadcast("DOWNLOADED");
      String path = first.getCachedFilePath(url);
      // SAVE_CACHE writes the current map under the given file name, and SAVED echoes that name
      // back.
      Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat");
      controller.withIntent(save).startCommand(0, ++startId);
      assertEquals("test_cache.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
      controller.destroy();
      AudioCacheService.registerCacheMap("test_cache.dat", null); // a new process knows no map

      AudioCacheService second = newService();
      Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat");
      // LOAD_CACHE registers the map asynchronously, so the test waits until getCacheMap returns
      // it before switching to it.
      controller.withIntent(load).startCommand(0, ++startId);
      host.runUntil(() -> AudioCacheService.getCacheMap("test_cache.dat") != null);
      second.switchCache("test_cache.dat"); // what a screen does once bound
      assertTrue(second.isCached(url));
      // The path recorded by the first service is the one the second reports.
      assertEquals(path, second.getCachedFilePath(url));
      assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
   }

   @Test
   public void missingPageOrHtmlEndsInError() throws Exception
   {
      AudioCacheService service = newService();
      // A path with no registered route and a path served as HTML must both end in ERROR.
      for (String url : new String[] {server.url("/missing.mp3"), server.url("/page.mp3")})
      {
         send(service, "DOWNLOAD", url);
         Intent error = awaitBroadcast("ERROR");
         assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
         // The message itself is the assertion text, so a failure shows what it said.
         assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(url));
         assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
         assertFalse(new File(service.getCachedFilePath(url)).exists());
         assertTrue(shadowOf(service).isForegroundStopped());
         // Clearing keeps the next iteration's awaitBroadcast from matching this iteration's
         // ERROR.
         broadcasts.clear();
      }
   }

   @Test
   public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception
   {
      CountDownLatch release = serveSlowly("/slow.mp3");
      AudioCacheService service = newService();
      // The download starts while x_cache.dat is the active map.
      service.switchCache("x_cache.dat");
      String url = server.url("/slow.mp3");
      send(service, "DOWNLOAD", url);
      File partial = new File(service.getTempFilePath(url));
      host.runUntil(() -> partial.length() == 1000);

      // Switching maps while the transfer is stalled, then releasing it, checks where the finished
      // download gets recorded.
      service.switchCache("y_cache.dat");
      release.countDown();
      Intent done = awaitBroadcast("DOWNLOADED");
      assertArrayEquals(TRACK, Files.readAllBytes(new File(done.getStringExtra(EXTRA + "TO_PATH")).toPath()));
      // The now active y map never sees the URL; reading x_cache.dat from disk shows the item
      // there, cached.
      assertFalse(service.containsItem(url));
      assertTrue(AudioCacheLoader.read(app, "x_cache.dat").isCached(url));
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void mapDropsLeastRecentlyUsedUnpinnedItemsAndTheirFiles() throws Exception
   {
      List<String> deleted = new ArrayList<>();
      // Capacity 3; the listener logs each dropped key with its success flag.
      AudioCacheMap map = new AudioCacheMap(3, (key, filename, success) -> deleted.add(key + " " + success));
      File pinned = cachedFile(map, "k1", true);
      File used = cachedFile(map, "k2", false);
      File unused = cachedFile(map, "k3", false);
      // Reading k2 makes it recently used, so the order from oldest becomes k1, k3, k2.
      map.getStatus("k2");
      // A fourth item exceeds capacity 3; k1 is pinned and skipped, so the oldest unpinned, k3, is
      // dropped and its file deleted.
      cachedFile(map, "k4", false);
      assertEquals(List.of("k3 true"), deleted);
      assertFalse(unused.exists() || map.contains("k3"));
      assertTrue(pinned.exists() && used.exists() && map.isCached("k1") && map.contains("k2"));

      map.setPinned("k2", true);
      map.setPinned("k4", true);
      // Four items now exceed the bound, and k5 is the only unpinned one.
      map.setStatus("k5", CacheItem.CacheState.QUEUED);
      assertTrue(map.contains("k1") && map.contains("k2") && map.contains("k4")); // pinned ones stay past the bound
   }

   @Test
   public void mergeKeepsPinnedRecordsAndOtherwiseTakesTheMergedOnes()
   {
      AudioCacheMap loaded = new AudioCacheMap(10, null);
      loaded.setPath("a", "a1.mp3");
      loaded.setPinned("a", true);
      loaded.setStatus("b", CacheItem.CacheState.ERROR);
      AudioCacheMap current = new AudioCacheMap(10, null);
      current.setStatus("a", CacheItem.CacheState.PLAYING);
      current.setStatus("b", CacheItem.CacheState.QUEUED);
      current.setStatus("c", CacheItem.CacheState.QUEUED);

      // The loaded map takes the current one's records: pinned "a" keeps its path and cached state
      // despite PLAYING, unpinned "b" takes QUEUED over ERROR, and "c", present only in the
      // current map, is added.
      loaded.mergeFrom(current);
      assertTrue(loaded.isCached("a"));
      assertEquals("a1.mp3", loaded.getItem("a").filename);
      assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("b"));
      assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("c"));
   }

   /** Serves the track at path, stalling after 1000 bytes until the latch is released. */
   private CountDownLatch serveSlowly(String path)
   {
      CountDownLatch release = new CountDownLatch(1);
      server.serve(path, exchange -> {
         exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
         // The full length is declared up front, so the client expects all 70000 bytes even while
         // the body stalls.
         exchange.sendResponseHeaders(200, TRACK.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(TRACK, 0, 1000);
            out.flush();
            // The wait is bounded at ten seconds so a test that never releases cannot hang the
            // handler forever.
            release.await(10, TimeUnit.SECONDS);
            out.write(TRACK, 1000, TRACK.length - 1000);
         }
         catch (InterruptedException | java.io.IOException ex)
         {
            // On interrupt or write failure the exchange is closed, ending the response early.
            exchange.close();
         }
      });
      return release;
   }

   private File cachedFile(AudioCacheMap map, String key, boolean pinned) throws Exception
   {
      // The path comes from the map itself, so the file sits where the map expects its own files.
      File file = new File(map.allocateTempPath(key));
      // The parent directory may not exist yet in a fresh cache directory.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), TRACK);
      map.setPath(key, file.getPath());
      map.setPinned(key, pinned);
      return file;
   }

   private AudioCacheService newService()
   {
      // The controller is kept in a field; send and the start-command calls always go through the
      // most recently built service.
      controller = Robolectric.buildService(AudioCacheService.class).create();
      return controller.get();
   }

   /** Sends the app's own request (DOWNLOAD, DELETE) for url to the service. */
   private void send(AudioCacheService service, String action, String url)
   {
      Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
      controller.withIntent(intent.putExtra(EXTRA + "FROM_URI", url)).startCommand(0, ++startId);
   }

   private Intent awaitBroadcast(String name) throws Exception
   {
      // Any earlier broadcast of the same name satisfies this at once, which is why the error test
      // clears the list between cases.
      host.runUntil(() -> last(name) != null);
      return last(name);
   }

   private Intent last(String name)
   {
      for (int i = broadcasts.size() - 1; i >= 0; i--)
      {
         if (broadcasts.get(i).getAction().equals(CACHE + "broadcast." + name))
         {
            return broadcasts.get(i);
         }
      }
      return null;
   }
}
