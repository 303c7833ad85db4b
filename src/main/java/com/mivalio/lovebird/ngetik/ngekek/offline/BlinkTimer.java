package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, one interval apart, from start() until stop(); the
 * player screens use it to blink the elapsed time while a track is paused.
 */
public class BlinkTimer
{
   /** Time between two runs of the task. */
   public static final long INTERVAL_MS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;
   private volatile boolean running;

   private final Runnable tick = new Runnable()
   {
      @Override
      public void run()
      {
         if (!running) return;
         task.run();
         handler.postDelayed(this, INTERVAL_MS);
      }
   };

   public BlinkTimer(Runnable task)
   {
      this.task = task;
   }

   /** Starts the runs, the first one interval from now; a timer already running keeps its beat. */
   public void start()
   {
      if (running) return;
      running = true;
      handler.postDelayed(tick, INTERVAL_MS);
   }

   /** Ends the runs; the task does not run again until the next start(). */
   public void stop()
   {
      running = false;
      handler.removeCallbacks(tick);
   }
}
