/*
 * Checks Playlist on its own. The tests expand a resource track list against the M3U fixture, save
 * to and load from a JSON file through PlaylistLoader, and compare lists by content and by
 * identity. They also follow how advance and previous move the current index under each repeat
 * mode and after a shuffle. assets(count) builds plain asset lists, so two calls give equal
 * content in distinct objects.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist rules: building and expanding, keeping in a file, moving through the tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Builds count ASSET tracks whose file names double as titles, with no descriptions; assets(3)
    * gives t0.wav, t1.wav and t2.wav in a list with id "list".
    */
   private static Playlist assets(int count)
   {
      String[] files = new String[count];
      String[] types = new String[count];
      for (int i = 0; i < count; i++)
      {
         files[i] = "t" + i + ".wav";
         types[i] = "ASSET";
      }
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
      return expander.addTracks(files, files, new String[0], types).build();
   }

   @Test
   public void remotePlaylistTracksTakeTheEntrysPlace() throws Exception
   {
      // 22's types include a remote playlist entry; 14's have none, so 14 has nothing to expand.
      assertTrue(Playlist.isExpandable(app, R.array.Audio493522_track_types, R.array.Audio493522_track_files));
      assertFalse(Playlist.isExpandable(app, R.array.Audio493514_track_types, R.array.Audio493514_track_files));
      // Port 48123, because the fixture's absolute entry names that port.
      try (LocalHttpServer server = new LocalHttpServer(48123).serve("/lovebird/playlist.m3u", "audio/x-mpegurl", PlaylistManagerTest.M3U))
      {
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
         Playlist list = expander.withResources(app, R.array.Audio493522_track_files, R.array.Audio493522_track_titles,
               R.array.Audio493522_track_descriptions, R.array.Audio493522_track_types).build();
         List<String> urls = new ArrayList<>();
         for (int i = 0; i < list.size(); i++)
         {
            urls.add(list.getUrl(i));
         }
         // The relative "songs/dawn.wav" resolves against the playlist's folder /lovebird/,
         // "/radio" resolves against the server root, and the absolute URL is kept; the three take
         // the playlist entry's place between the two assets.
         assertEquals(Arrays.asList("lovebird_call.wav", "http://localhost:48123/lovebird/songs/dawn.wav",
               "http://localhost:48123/lovebird/dusk.wav", "http://localhost:48123/radio", "lovebird_song.wav"), urls);
         assertEquals("Aviary Dawn", list.getItem(1).title);
         // The track has no #EXTINF line, so its title is the last segment of its URL.
         assertEquals("dusk.wav", list.getItem(2).title);
         assertEquals(AudioItem.Type.REMOTE_FILE, list.getItem(2).type);
         // The #EXTINF length of -1 marks this entry as a live stream.
         assertEquals(AudioItem.Type.LIVE_STREAM, list.getItem(3).type);
         assertEquals("Songs from the aviary", list.getItem(3).description);
         // The expansion keeps ASSET_FOLDER as the list's folder.
         assertEquals(Playlist.ASSET_FOLDER, list.folder);
      }
   }

   @Test
   public void savedPlaylistLoadsWithItsTimeAndSettings() throws Exception
   {
      Playlist list = assets(3);
      list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      list.setCurrentIndex(2);
      // Taken before the save, so savedTimeMillis must fall between this and the time just after
      // loading.
      long before = System.currentTimeMillis();
      new Playlist.PlaylistLoader(list).save(app, "list.json");

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "list.json");
      assertTrue(loader.savedTimeMillis >= before && loader.savedTimeMillis <= System.currentTimeMillis());
      Playlist loaded = loader.getPlaylist(app);
      assertTrue(loaded.isSameAs(list));
      assertEquals("list", loaded.id);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
      assertEquals(2, loaded.getCurrentIndex());

      try
      {
         // A missing file is reported with FileNotFoundException, not an empty list.
         new Playlist.PlaylistLoader().load(app, "none.json");
         throw new AssertionError("a missing file must be reported");
      }
      catch (FileNotFoundException expected)
      {
         // NOT_FOUND for the managers.
      }
      Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
      // A loader already in CANCELLED state returns from load without error and yields no
      // playlist.
      cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      cancelled.load(app, "list.json");
      assertNull(cancelled.getPlaylist(app));
   }

   @Test
   public void sameContentIsNotSameObject()
   {
      Playlist list = assets(3);
      Playlist copy = assets(3);
      assertTrue(list.isSameAs(copy));
      // matches is identity and isSameAs is content, so equal copies only pass isSameAs.
      assertFalse(list.matches(copy));
      assertTrue(list.matches(list));
      assertFalse(list.isSameAs(assets(2)));
      assertFalse(list.isSameAs(null));
      // Out-of-range indexes on both sides give null rather than throwing.
      assertNull(list.getItem(-1));
      assertNull(list.getItem(3));
      assertEquals(1, list.indexOfUri("t1.wav"));
      assertEquals(-1, list.indexOfUri("none"));
   }

   @Test
   public void advanceAndPreviousFollowTheRepeatMode()
   {
      Playlist list = assets(3);
      // A new list has no current track: -1.
      assertEquals(-1, list.getCurrentIndex());
      list.advance(Playlist.AdvanceReason.MANUAL);
      assertEquals(0, list.getCurrentIndex());
      // Without repeat, previous at index 0 stays at 0.
      list.previous();
      assertEquals(0, list.getCurrentIndex());
      list.setCurrentIndex(2);
      // Without repeat, completing the last track leaves no current track.
      list.advance(Playlist.AdvanceReason.COMPLETED);
      assertEquals(-1, list.getCurrentIndex());

      list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      list.setCurrentIndex(2);
      // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
      list.advance(Playlist.AdvanceReason.COMPLETED);
      assertEquals(0, list.getCurrentIndex());
      list.previous();
      assertEquals(2, list.getCurrentIndex());

      list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      list.setCurrentIndex(1);
      // ONE_TRACK repeats only on COMPLETED; the MANUAL advance that follows still moves from 1 to
      // 2.
      list.advance(Playlist.AdvanceReason.COMPLETED);
      assertEquals(1, list.getCurrentIndex());
      list.advance(Playlist.AdvanceReason.MANUAL);
      assertEquals(2, list.getCurrentIndex());
      assertTrue(list.isCurrentTrack(2));
   }

   @Test
   public void shuffledOrderPlaysEveryTrackOnceFromTheCurrent()
   {
      Playlist list = assets(6);
      Playlist sequential = assets(6);
      list.setCurrentIndex(3);
      list.shuffle();
      // shuffle keeps the current track and puts it first, so six advances visit every index once,
      // then reach -1.
      assertEquals(3, list.getCurrentIndex());
      List<Integer> played = new ArrayList<>();
      for (int i = 0; i < 6; i++)
      {
         played.add(list.getCurrentIndex());
         list.advance(Playlist.AdvanceReason.MANUAL);
      }
      assertEquals(-1, list.getCurrentIndex());
      List<Integer> sorted = new ArrayList<>(played);
      sorted.sort(null);
      assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
      assertEquals(3, (int) played.get(0));
      // played starts at 3, so it can never equal the sorted 0..5; the assertion therefore expects
      // isSameOrder to be false against the unshuffled list.
      assertEquals(played.equals(sorted), list.isSameOrder(sequential));
      assertTrue(list.isSameOrder(list));
   }
}
