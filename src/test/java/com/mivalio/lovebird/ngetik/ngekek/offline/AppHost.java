package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app in a test as Android would: one AudioService that the screens bind to, and every
 * service the app starts run by one instance of its class, with the main looper turning. Every
 * track plays for LENGTH ms in Robolectric's media player. Close it after each test.
 */
public class AppHost implements AutoCloseable
{
   public static final int LENGTH = 100000;

   public final Application app = RuntimeEnvironment.getApplication();
   public final AudioService audioService;
   private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
   private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
   private int startId;
   private final CountDownLatch tasksHeld = new CountDownLatch(1);

   public AppHost()
   {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
      ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
      services.put(AudioService.class.getName(), audio);
      audioService = audio.get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audioService.onBind(new Intent(app, AudioService.class)));
   }

   /** Starts a screen as the launcher does (intent: the launch intent, or null), and lets it settle. */
   public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent)
   {
      ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
      screens.add(controller);
      settle();
      return controller;
   }

   /** Holds back the AsyncTasks run from now on (the track info fetches) until the latch returned is counted down. */
   public CountDownLatch holdTasks()
   {
      AsyncTask.SERIAL_EXECUTOR.execute(() -> {
         try
         {
            tasksHeld.await();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
      });
      return tasksHeld;
   }

   /** Closes the screens still open and the services, so that nothing of them runs on into the next test. */
   @Override
   public void close()
   {
      tasksHeld.countDown();
      for (ActivityController<? extends Activity> screen : screens)
      {
         if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
      }
      for (ServiceController<? extends Service> service : services.values())
         service.destroy();
      DataSource.reset();
   }

   /** Runs the main looper and the started services until nothing is left to do now. */
   public void settle()
   {
      shadowOf(Looper.getMainLooper()).idle();
      while (forwardStartedServices())
         shadowOf(Looper.getMainLooper()).idle();
   }

   /** Runs the app until done holds; fails after 10 s. */
   public void runUntil(BooleanSupplier done)
   {
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
      {
         settle();
         if (done.getAsBoolean()) return;
         try
         {
            Thread.sleep(5);
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
      }
      fail("timed out");
   }

   /** Gives a track these tags (null: none), as the media metadata reader reads them from source. */
   public static void tag(DataSource source, String title, String artist, String album, String year)
   {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
   }

   /**
    * Gives the asset at path these tags. Each opening of an asset gives a new descriptor, so its
    * tags go by where it starts in the package.
    */
   public void tagAsset(String path, String title, String artist, String album, String year) throws IOException
   {
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      try (AssetFileDescriptor asset = app.getAssets().openFd(path))
      {
         tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), title,
               artist, album, year);
      }
   }

   /** Taps the view with that id on the screen. */
   public void click(Activity screen, int id)
   {
      screen.findViewById(id).performClick();
      settle();
   }

   /** Picks the screen's options menu item with that id. */
   public void menu(Activity screen, int id)
   {
      shadowOf(screen).clickMenuItem(id);
      settle();
   }

   /** The row of the screen's playlist at position, scrolled into view. */
   public View row(Activity screen, int position)
   {
      RecyclerView list = screen.findViewById(R.id.recycler);
      list.scrollToPosition(position);
      settle();
      return list.findViewHolderForAdapterPosition(position).itemView;
   }

   /** Long-presses a row: the titles of the context menu it opens. */
   public List<String> contextMenu(Activity screen, int position)
   {
      row(screen, position).performLongClick();
      settle();
      ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < entries.getCount(); i++)
         titles.add(((MenuItem)entries.getItem(i)).getTitle().toString());
      return titles;
   }

   /** Long-presses a row and picks the context menu entry with that title. */
   public void contextMenu(Activity screen, int position, String entry)
   {
      int index = contextMenu(screen, position).indexOf(entry);
      if (index < 0) fail("no context menu entry " + entry);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
      settle();
   }

   @SuppressWarnings("unchecked")
   private boolean forwardStartedServices()
   {
      boolean any = false;
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; any = true)
      {
         String name = next.getComponent().getClassName();
         ServiceController<? extends Service> service = services.get(name);
         try
         {
            if (service == null)
            {
               service = Robolectric.buildService((Class<? extends Service>)Class.forName(name), next).create();
               services.put(name, service);
            }
         }
         catch (ClassNotFoundException e)
         {
            throw new AssertionError(e);
         }
         service.withIntent(next).startCommand(0, ++startId);
      }
      return any;
   }
}
