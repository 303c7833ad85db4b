/*
 * Starts the Contact34624 activity through Robolectric and checks which contact rows it shows, the
 * text they hold, the intents its taps start, the toast when no app can open the website, and the
 * insert form its add-contact menu item fills. Three small helpers start the activity, test a
 * view's visibility, and click a view to return the intent it started.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Contact34624Test
{
   private Contact34624 start()
   {
      // setup runs the activity through create, start and resume, so the views are filled before
      // any check.
      return Robolectric.buildActivity(Contact34624.class).setup().get();
   }

   private static boolean shown(Contact34624 activity, int id)
   {
      // Only VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
      return activity.findViewById(id).getVisibility() == View.VISIBLE;
   }

   private static Intent clickAndGetIntent(Contact34624 activity, int id)
   {
      activity.findViewById(id).performClick();
      // Returns the activity intent the click started, or null if the click started none.
      return shadowOf(activity).getNextStartedActivity();
   }

   @Test
   public void showsSetRowsAndHidesEmptyOnes()
   {
      Contact34624 activity = start();
      assertEquals("Contact Us", activity.getTitle().toString());
      assertEquals("Lovebird Studio", ((TextView)activity.findViewById(R.id.title)).getText().toString());
      assertEquals("+62 21 555 0100", ((TextView)activity.findViewById(R.id.phone1)).getText().toString());
      assertEquals("Mobile", ((TextView)activity.findViewById(R.id.phone2Label)).getText().toString());
      assertTrue(shown(activity, R.id.phone2Layout));
      // Only the first shown phone row has its icon.
      assertFalse(shown(activity, R.id.phone2Icon));
      // Rows with no value are hidden, here the third and fourth phones.
      assertFalse(shown(activity, R.id.phone3Layout));
      assertFalse(shown(activity, R.id.phone4Layout));
      assertTrue(shown(activity, R.id.emailLayout));
      assertTrue(shown(activity, R.id.websiteLayout));
      assertTrue(shown(activity, R.id.phoneSeparator));
      assertTrue(shown(activity, R.id.descriptionSeparator));
      assertEquals("Jl. Merdeka 1\nJakarta", ((TextView)activity.findViewById(R.id.addressText)).getText().toString());
      assertEquals("Songs of the lovebird, to hear offline.", ((TextView)activity.findViewById(R.id.description)).getText().toString());
   }

   @Test
   public void tapsStartTheirApps()
   {
      Contact34624 activity = start();
      Intent dial = clickAndGetIntent(activity, R.id.phone2Layout);
      assertEquals(Intent.ACTION_DIAL, dial.getAction());
      // The dial intent carries the second phone's number, not the first.
      assertEquals("+62 812 555 0199", dial.getData().getSchemeSpecificPart());
      Intent mail = clickAndGetIntent(activity, R.id.emailLayout);
      assertEquals(Intent.ACTION_SENDTO, mail.getAction());
      assertEquals("hello@example.com", mail.getData().getSchemeSpecificPart());
      Intent web = clickAndGetIntent(activity, R.id.websiteLayout);
      assertEquals("https://www.example.com/", web.getDataString());
      // Coordinates win over the address text; the page heading labels the pin.
      Intent map = clickAndGetIntent(activity, R.id.addressLayout);
      assertEquals("geo", map.getData().getScheme());
      // The map query puts the coordinates after q= and the page heading in brackets as the pin's
      // label.
      assertEquals("0,0?q=-6.1754,106.8272(Lovebird Studio)", map.getData().getSchemeSpecificPart());
   }

   @Test
   public void websiteWithoutAppShowsToast()
   {
      Contact34624 activity = start();
      // With activity checking on, starting an activity that nothing resolves fails, and the
      // activity must answer with a toast.
      shadowOf(activity.getApplication()).checkActivities(true);
      activity.findViewById(R.id.websiteLayout).performClick();
      assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void addContactFillsTheInsertForm()
   {
      Contact34624 activity = start();
      // clickMenuItem returns true only when the item was handled.
      assertTrue(shadowOf(activity).clickMenuItem(R.id.add_contact));
      Intent insert = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_INSERT, insert.getAction());
      assertEquals("Contact Us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
      assertEquals("+62 21 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
      // The first phone is filed as a work number and the second as mobile.
      assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
      assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
      assertEquals("Jl. Merdeka 1\nJakarta", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
   }
}
