package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paused-time blink rests on BlinkTimer running its task on the main thread until stopped. */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest
{
   @Test
   public void runsEveryIntervalUntilStopped()
   {
      final int[] runs = { 0 };
      BlinkTimer timer = new BlinkTimer(new Runnable()
      {
         @Override
         public void run()
         {
            runs[0]++;
         }
      });
      timer.start();
      timer.start(); // a second start keeps the one beat
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS * 3));
      assertEquals(3, runs[0]);
      timer.stop();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS * 4));
      assertEquals(3, runs[0]);
      timer.start();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
      assertEquals(4, runs[0]);
   }
}
