package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app in a test as Android would: one AudioService that the screens bind to, and every
 * service the app starts run by one instance of its class, with the main looper turning. Every
 * track plays for LENGTH ms in Robolectric's media player.
 */
public class AppHost
{
   public static final int LENGTH = 100000;

   public final Application app = RuntimeEnvironment.getApplication();
   public final AudioService audioService;
   private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
   private int startId;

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
      settle();
      return controller;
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
