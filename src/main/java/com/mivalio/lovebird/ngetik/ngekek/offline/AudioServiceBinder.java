package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of this app hands to its clients: it gives them the service
 * itself, held weakly so that a client keeps no dead service alive.
 */
public class AudioServiceBinder<T> extends Binder
{
   public final WeakReference<T> serviceReference;

   public AudioServiceBinder(T service)
   {
      serviceReference = new WeakReference<T>(service);
   }
}
