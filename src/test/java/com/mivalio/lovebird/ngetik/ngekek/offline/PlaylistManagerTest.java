/*
 * Drives each of the four Audio4935xx playlist managers through its jobs by calling its
 * onHandleIntent through reflection on the test thread, then idling the main looper so the local
 * broadcasts it sent reach the one receiver that listen registers before each test. Tests open a
 * loopback server on port 48123, the port named by the track resources and by the M3U fixture's
 * absolute entry, and stop it when done. Results are read back two ways: the manager's saved
 * status through readStatus, and the broadcast actions in arrival order. handle clears the
 * recorded broadcasts first, so each check sees only the last request's.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers, each driven with its screen's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Prefix of the extra names, shared by all four managers; actions and broadcasts instead use
    * each manager's own prefix from prefix().
    */
   private static final String X = "com.mivalio.lovebird.ngetik.ngekek.offline.PlaylistManager.extra.";
   /**
    * Fixture with three tracks: a titled relative path, an untitled absolute URL and a titled
    * root-relative path whose #EXTINF length is -1; the blank line must be skipped. PlaylistTest
    * expands it too.
    */
   static final byte[] M3U = ("#EXTM3U\n#EXTINF:12,Aviary Dawn\nsongs/dawn.wav\n\n"
         + "http://localhost:48123/lovebird/dusk.wav\n#EXTINF:-1,Aviary Radio\n/radio\n").getBytes(StandardCharsets.UTF_8);

   /** A manager and its screen's statics; 14's and 26's own lists hold no remote playlist, so they expand a sibling's. */
   private static final class Manager
   {
      /**
       * The manager service that runRequests build and whose onHandleIntent is called.
       */
      final Class<? extends IntentService> type;
      final String name;
      /**
       * Reads back the manager's saved PlaylistStatus for a context.
       */
      final Function<ContextWrapper, PlaylistStatus> status;
      final Consumer<Playlist> setCurrent;
      final Supplier<Playlist> current;
      /**
       * Builds the manager's own LOAD intent for a file name; it is wrapped in the PLAY's
       * PendingIntent and also sent directly.
       */
      final BiFunction<Context, String, Intent> loadIntent;
      /**
       * Resource ids of the files, titles, descriptions and track types arrays, in the order
       * expandIntent puts them into extras.
       */
      final int[] arrays;

      Manager(Class<? extends IntentService> type, String name, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent,
            int... arrays)
      {
         this.type = type;
         this.name = name;
         this.status = status;
         this.setCurrent = setCurrent;
         this.current = current;
         this.loadIntent = loadIntent;
         this.arrays = arrays;
      }
   }

   /**
    * Shared: 14 and 22 both expand with 22's arrays, and 26 and 36 both expand with 36's arrays.
    */
   private static final int[] ARRAYS_22 = {R.array.Audio493522_track_files, R.array.Audio493522_track_titles,
         R.array.Audio493522_track_descriptions, R.array.Audio493522_track_types};
   private static final int[] ARRAYS_36 = {R.array.Audio493536_track_files, R.array.Audio493536_track_titles,
         R.array.Audio493536_track_descriptions, R.array.Audio493536_track_types};
   /**
    * With 22's arrays, runJobs expects the same five expanded tracks for 14 as for 22.
    */
   private static final Manager M14 = new Manager(Audio493514_PlaylistManager.class, "Audio493514",
         Audio493514_PlaylistManager::readStatus, Audio493514_PlaylistManager::setCurrentPlaylist,
         Audio493514_PlaylistManager::getCurrentPlaylist, Audio493514_PlaylistManager::createLoadIntent, ARRAYS_22);
   private static final Manager M22 = new Manager(Audio493522_PlaylistManager.class, "Audio493522",
         Audio493522_PlaylistManager::readStatus, Audio493522_PlaylistManager::setCurrentPlaylist,
         Audio493522_PlaylistManager::getCurrentPlaylist, Audio493522_PlaylistManager::createLoadIntent, ARRAYS_22);
   private static final Manager M26 = new Manager(Audio493526_PlaylistManager.class, "Audio493526",
         Audio493526_PlaylistManager::readStatus, Audio493526_PlaylistManager::setCurrentPlaylist,
         Audio493526_PlaylistManager::getCurrentPlaylist, Audio493526_PlaylistManager::createLoadIntent, ARRAYS_36);
   private static final Manager M36 = new Manager(Audio493536_PlaylistManager.class, "Audio493536",
         Audio493536_PlaylistManager::readStatus, Audio493536_PlaylistManager::setCurrentPlaylist,
         Audio493536_PlaylistManager::getCurrentPlaylist, Audio493536_PlaylistManager::createLoadIntent, ARRAYS_36);

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Every broadcast seen by the receiver, in arrival order; handle empties it before each
    * request, so index 0 is the first broadcast of that request.
    */
   private final List<Intent> received = new ArrayList<>();
   /**
    * Set by the tests that use LocalHttpServer; the cancel test drives a raw HttpServer and stops
    * that itself.
    */
   private LocalHttpServer server;

   @Before
   public void listen()
   {
      // One filter holds all five broadcast kinds of all four managers, so the same receiver
      // serves every test.
      IntentFilter filter = new IntentFilter();
      for (Manager m : Arrays.asList(M14, M22, M26, M36))
      {
         for (String b : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
         {
            filter.addAction(prefix(m) + "broadcast." + b);
         }
      }
      // An intent that carries categories matches only a filter holding each of them, so this
      // admits broadcasts sent with the default category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Runs on the main looper, so it fills only when handle idles the looper.
            received.add(intent);
         }
      }, filter);
   }

   @After
   public void closeServer()
   {
      if (server != null)
      {
         server.close();
      }
   }

   @Test
   public void manager14RunsItsJobs() throws Exception
   {
      runJobs(M14);
   }

   @Test
   public void manager22RunsItsJobs() throws Exception
   {
      runJobs(M22);
   }

   @Test
   public void manager26RunsItsJobs() throws Exception
   {
      runJobs(M26);
   }

   @Test
   public void manager36RunsItsJobs() throws Exception
   {
      runJobs(M36);
   }

   /** EXPAND (with the save the screens ask for), SAVE, LOAD fresh and stale, CANCEL. */
   private void runJobs(Manager m) throws Exception
   {
      // The fixture's absolute entry points at port 48123, so the server must listen there, not on
      // a free port.
      server = new LocalHttpServer(48123).serve("/lovebird/playlist.m3u", "audio/x-mpegurl", M3U);
      // The same file name is saved, reloaded, aged and reloaded again below.
      String file = m.name + "_playlist.json";
      Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
      screen.key = m.name + "/playlist";
      // Installs the unexpanded list as the manager's current playlist; EXPAND works on this list.
      m.setCurrent.accept(screen.build());
      // Created but never started; each request goes through handle instead of the IntentService
      // queue.
      IntentService service = Robolectric.buildService(m.type).create().get();
      // A PLAY sent when a download is done, for this list, which the player does not hold yet.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
      audio.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, screen.key).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                  PendingIntent.getService(app, 1, m.loadIntent.apply(app, file), PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, 1);

      // SAVE_AFTER_EXPANDING makes one request send EXPANDED, then SAVED.
      handle(m, service, expandIntent(m, file));
      assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
      assertBroadcasts(m, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
      Playlist expanded = m.current.get();
      // 22's list has three entries, and the middle one is the remote playlist; its three fixture
      // tracks take that place, giving 2 + 3 = 5, with "Aviary Dawn" at index 1.
      assertEquals(5, expanded.size());
      assertEquals("Aviary Dawn", expanded.getItem(1).title);
      // It plays from the expanded list.
      assertSame(expanded, audio.get().getPlaylist());
      assertTrue(audio.get().isPlaying());
      audio.destroy();
      // The EXPANDED broadcast carries the screen's key back as PLAYLIST_ID.
      assertEquals(screen.key, received.get(0).getStringExtra(X + "PLAYLIST_ID"));

      handle(m, service, request(m, "SAVE").putExtra(X + "FILENAME", file));
      assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
      assertBroadcasts(m, "PLAYLIST_SAVED");

      // With no current list, LOAD has to rebuild the list from the file.
      m.setCurrent.accept(null);
      // 86400000 ms is one day; the file was just saved, so it is within age and the status is
      // FRESH.
      handle(m, service, request(m, "LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
      assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
      assertBroadcasts(m, "PLAYLIST_LOADED");
      assertEquals(screen.key, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
      // isSameAs compares content, since the loaded list is a new object.
      assertTrue(m.current.get().isSameAs(expanded));

      // Two days old: past the default age of one day, but loaded when the age check is off.
      JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8));
      // Moves savedTime back 2 × 86400000 = 172800000 ms, past the one-day default, without
      // waiting.
      saved.put("savedTime", saved.getLong("savedTime") - 2 * 86400000L);
      try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE))
      {
         out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
      }
      // No MAX_AGE_MILLISECS extra, so the default age applies and the two-day-old file is refused
      // with status STALE.
      handle(m, service, request(m, "LOAD").putExtra(X + "FILENAME", file));
      assertEquals(PlaylistStatus.STALE, m.status.apply(app));
      assertBroadcasts(m, "PLAYLIST_NOT_LOADED");
      assertEquals("STALE", received.get(0).getStringExtra(X + "STATUS"));
      // The intent from createLoadIntent, the one wrapped in the PLAY's PendingIntent, loads the
      // same stale file and ends FRESH.
      handle(m, service, m.loadIntent.apply(app, file));
      assertEquals(PlaylistStatus.FRESH, m.status.apply(app));

      // Delivered through onStartCommand, as startService would deliver it, not through
      // onHandleIntent; the LOAD that follows is expected to stop with CANCELLED_LOADING and an
      // ERROR broadcast.
      service.onStartCommand(request(m, "CANCEL"), 0, 2);
      handle(m, service, request(m, "LOAD").putExtra(X + "FILENAME", file));
      assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
      assertBroadcasts(m, "ERROR");
   }

   @Test
   public void missingFileAndMissingRemotePlaylistAreReported() throws Exception
   {
      // Serves nothing, so the remote playlist path gets the 404 default.
      server = new LocalHttpServer(48123);
      IntentService service = Robolectric.buildService(M36.type).create().get();
      // No such file: the loader's FileNotFoundException is expected to become NOT_FOUND and a
      // NOT_LOADED broadcast.
      handle(M36, service, request(M36, "LOAD").putExtra(X + "FILENAME", "none.json"));
      assertEquals(PlaylistStatus.NOT_FOUND, M36.status.apply(app));
      assertBroadcasts(M36, "PLAYLIST_NOT_LOADED");

      Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
      screen.key = "Audio493536/playlist_3";
      M36.setCurrent.accept(screen.build());
      // Expanding 36's arrays fetches the playlist from the 404 server, so the expected result is
      // ERROR_EXPANDING, not a shorter list.
      handle(M36, service, expandIntent(M36, "Audio493536_playlist.json"));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, M36.status.apply(app));
      assertBroadcasts(M36, "ERROR");
      assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
      // The ERROR broadcast carries both the status name and the key that was set on the list.
      assertEquals(screen.key, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
   }

   @Test
   public void cancelStopsAnExpansionUnderWay() throws Exception
   {
      // The playlist is served only once the cancel has been sent.
      CountDownLatch requested = new CountDownLatch(1);
      // Released by the test thread only after the CANCEL has been handed to the service.
      CountDownLatch cancelSent = new CountDownLatch(1);
      // A raw HttpServer, so the handler can block; it answers every path with the fixture.
      HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48123), 0);
      slow.createContext("/", exchange -> {
         // Tells the test thread that the expansion has reached its fetch.
         requested.countDown();
         try
         {
            cancelSent.await();
         }
         catch (InterruptedException e)
         {
            // Restores the interrupt flag and still answers, so the worker is not left waiting on
            // the fetch.
            Thread.currentThread().interrupt();
         }
         exchange.sendResponseHeaders(200, M3U.length);
         exchange.getResponseBody().write(M3U);
         exchange.close();
      });
      slow.start();
      try
      {
         Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
         screen.key = "Audio493522/playlist_1";
         M22.setCurrent.accept(screen.build());
         IntentService service = Robolectric.buildService(M22.type).create().get();
         Method onHandle = M22.type.getDeclaredMethod("onHandleIntent", Intent.class);
         onHandle.setAccessible(true);
         // The expansion runs on its own thread because its fetch blocks until the cancel has been
         // sent from the test thread.
         Thread worker = new Thread(() -> {
            try
            {
               onHandle.invoke(service, expandIntent(M22, "Audio493522_playlist.json"));
            }
            catch (ReflectiveOperationException e)
            {
               throw new AssertionError(e);
            }
         });
         worker.start();
         // Waiting here puts the cancel in the middle of the expansion, not before it starts.
         requested.await();
         service.onStartCommand(request(M22, "CANCEL"), 0, 2);
         cancelSent.countDown();
         // Bounded wait of 20 s, so a hung expansion fails the status check and does not hang the
         // test.
         worker.join(20000);
         // Delivers the ERROR broadcast the worker posted.
         shadowOf(Looper.getMainLooper()).idle();
         assertEquals(PlaylistStatus.CANCELLED_EXPANDING, M22.status.apply(app));
         assertBroadcasts(M22, "ERROR");
      }
      finally
      {
         // The server field stays null in this test, so closeServer would not stop this server.
         slow.stop(0);
      }
   }

   private static String prefix(Manager m)
   {
      // For example, M22 gives
      // "com.mivalio.lovebird.ngetik.ngekek.offline.Audio493522.PlaylistManager."; actions add
      // "action.", broadcasts add "broadcast.".
      return "com.mivalio.lovebird.ngetik.ngekek.offline." + m.name + ".PlaylistManager.";
   }

   private Intent request(Manager m, String action)
   {
      // Explicit component m.type and no data URI.
      return new Intent(prefix(m) + "action." + action, null, app, m.type);
   }

   /** As the screens' expandPlaylist sends it. */
   private Intent expandIntent(Manager m, String file)
   {
      // SAVE_AFTER_EXPANDING true is why the expected broadcasts after an EXPAND end with
      // PLAYLIST_SAVED.
      return request(m, "EXPAND").putExtra(X + "FILES_RES_ID", m.arrays[0]).putExtra(X + "TITLES_RES_ID", m.arrays[1])
            .putExtra(X + "DESCRIPTIONS_RES_ID", m.arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", m.arrays[3])
            .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
   }

   /** The request as the IntentService worker runs it, then the broadcasts delivered. */
   private void handle(Manager m, IntentService service, Intent intent) throws Exception
   {
      // Clears the broadcasts before the request, so later checks see only this request's.
      received.clear();
      // onHandleIntent is protected; calling it here runs the request synchronously on the test
      // thread instead of the service's worker thread.
      Method onHandle = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
      onHandle.setAccessible(true);
      onHandle.invoke(service, intent);
      // Local broadcasts are posted to the main looper, so they reach received only after this
      // idle.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void assertBroadcasts(Manager m, String... names)
   {
      List<String> actions = new ArrayList<>();
      for (Intent intent : received)
      {
         // For example, ".../Audio493522.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
         // "PLAYLIST_SAVED".
         actions.add(intent.getAction().substring(prefix(m).length() + "broadcast.".length()));
      }
      // List equality, so both the order and the number of broadcasts must match.
      assertEquals(Arrays.asList(names), actions);
   }
}
