package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that dial, send mail, open a web page or show a place on a map.
 */
public class IntentHelper
{
   public static void dialPhone(Context context, String phone)
   {
      context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
   }

   public static void sendEmail(Context context, String to, String subject, String body)
   {
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      context.startActivity(intent);
   }

   /** Throws ActivityNotFoundException when no app can open the URL. */
   public static void openWebsite(Context context, String url)
   {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
   }

   /** coordinates: "latitude,longitude". */
   public static void openMapLocation(Context context, String coordinates, String label)
   {
      openMap(context, coordinates + "(" + label + ")");
   }

   public static void openMapAddress(Context context, String address, String label)
   {
      openMap(context, address);
   }

   private static void openMap(Context context, String query)
   {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
   }
}
