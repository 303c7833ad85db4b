package com.mivalio.lovebird.ngetik.ngekek.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two PendingIntents
 * whose intents differ only in extras never stand for one another.
 */
public class RequestCodes
{
   // Seeded from the clock: PendingIntents outlive the process, so a restarted app must not count from 1
   // again and pick up an earlier run's codes.
   private static final AtomicInteger last = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

   public static int next()
   {
      return last.incrementAndGet();
   }
}
