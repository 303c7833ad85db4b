/*
 * Builds a contact screen from string resources. Each non-empty value among the title, four
 * phones, email, website, address and description reveals its row in the contact_us_main layout,
 * and onCreate attaches tap handlers that dial, email, open a browser or open a map through
 * IntentHelper. Separators appear only between two visible sections. The add-contact menu item
 * rereads the same resources into a contacts insert intent: nextPhoneKey and nextPhoneTypeKey hand
 * out phone slots in order, and phoneTypeFromLabel turns each label into a phone type.
 * onToolbarSwatchReady tints the row icons, and onCreate and onDelayedAdLoad each load a content
 * ad into one container.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The add-contact item is the only menu action handled here; every other item falls through to the
 * base class.
 */
public class Contact34624 extends AndromoActivity
{
   // Menu items
   private MenuItem addContactItem = null;

   // Parent checking
   private static ParentChecker activityChecker = new ParentChecker();

   /**
    * -1 marks the color as not yet fetched. onCreate fills it once from AppUtils.getThemeColor, so
    * a value set before onCreate is kept.
    */
   int themeColor = -1;

   private int pendingIndex = -1;

   // Returns the insert-intent extra key for the next phone slot
   private static String nextPhoneKey(String current)
   {
      // From the empty start, three calls in a row give PHONE, SECONDARY_PHONE and TERTIARY_PHONE.
      if (current.equals("")) return ContactsContract.Intents.Insert.PHONE;
      if (current.equals(ContactsContract.Intents.Insert.PHONE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE;
      if (current.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE;
      // The third slot repeats, so a fourth number would overwrite the third;
      // onOptionsItemSelected checks phoneCount before adding phone4 for this reason.
      return ContactsContract.Intents.Insert.TERTIARY_PHONE;
   }

   // Returns the insert-intent extra key for the next phone type slot
   private static String nextPhoneTypeKey(String current)
   {
      // Same progression as nextPhoneKey, so a number and its type share a slot as long as the
      // caller advances both keys together, as onOptionsItemSelected does.
      if (current.equals("")) return ContactsContract.Intents.Insert.PHONE_TYPE;
      if (current.equals(ContactsContract.Intents.Insert.PHONE_TYPE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
      if (current.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
      return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
   }

   // Maps a phone label to a contacts phone type, or 0 for a custom label
   private int phoneTypeFromLabel(String phoneLabel)
   {
      // Labels are compared with the label resources exactly, case included, to get a built-in
      // type. A fax label becomes the work fax type.
      if (phoneLabel.equals(getString(R.string.contact_us_phone_label_work)))
         return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
      if (phoneLabel.equals(getString(R.string.contact_us_phone_label_home)))
         return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
      if (phoneLabel.equals(getString(R.string.contact_us_phone_label_mobile)))
         return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
      if (phoneLabel.equals(getString(R.string.contact_us_phone_label_fax)))
         return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
      // An empty label is filed as work. Any other unmatched text returns 0, which tells the
      // caller to pass the label string itself as the type extra.
      if (phoneLabel.equals("")) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
      return 0;
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   protected boolean isParentReachable()
   {
      // The checker is static, so all instances of this screen share one.
      return activityChecker.check(this, "material");
   }

   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected String getActivityTypeForAnalytics()
   {
      return "Contact";
   }

   protected String getActivityTitleForAnalytics()
   {
      // Analytics reads the same title resource that the toolbar and the add-contact name use.
      return getString(R.string.Contact34624_activity_title);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The color is fetched only while the field still holds -1.
      if (themeColor == -1) themeColor = AppUtils.getThemeColor(this);

      setToolbarTitle(R.string.Contact34624_activity_title);
      // Contact34624_title feeds the on-screen heading and the map label. The toolbar and the
      // add-contact action use the activity title instead.
      String contactUsTitle = getString(R.string.Contact34624_title);

      // If the resource is empty or the view is missing, the heading keeps its layout-defined
      // state.
      if (!contactUsTitle.equals(""))
      {
         TextView titleTextView = findViewById(R.id.title);
         if (titleTextView != null)
         {
            titleTextView.setText(contactUsTitle);
            titleTextView.setVisibility(View.VISIBLE);
         }
      }

      // Each value is read once and paired with a non-empty flag. The flags decide rows, icons and
      // separators, and the final copies are what the tap listeners capture.
      String contactUsPhone1 = getString(R.string.Contact34624_phone1);
      final boolean showPhone1 = !contactUsPhone1.equals("");
      final String phone1 = contactUsPhone1;

      String contactUsPhone2 = getString(R.string.Contact34624_phone2);
      final boolean showPhone2 = !contactUsPhone2.equals("");
      final String phone2 = contactUsPhone2;

      String contactUsPhone3 = getString(R.string.Contact34624_phone3);
      final boolean showPhone3 = !contactUsPhone3.equals("");
      final String phone3 = contactUsPhone3;

      String contactUsPhone4 = getString(R.string.Contact34624_phone4);
      final boolean showPhone4 = !contactUsPhone4.equals("");
      final String phone4 = contactUsPhone4;

      String contactUsEmail = getString(R.string.Contact34624_email);
      final boolean showEmail = !contactUsEmail.equals("");
      final String email = contactUsEmail;

      String contactUsWebsiteUrl = getString(R.string.Contact34624_website_url);
      final boolean showWebsite = !contactUsWebsiteUrl.equals("");
      final String websiteUrl = contactUsWebsiteUrl;

      String contactUsAddressText = getString(R.string.Contact34624_address_text);
      final boolean showAddress = !contactUsAddressText.equals("");
      final String addressText = contactUsAddressText;

      String contactUsDescription = getString(R.string.Contact34624_description);
      boolean showDescription = !contactUsDescription.equals("");

      // Every phone row follows one pattern: reveal the layout, fill in the number and label, and
      // dial on tap. If the layout view is missing, the whole row, listener included, is skipped.
      if (showPhone1)
      {
         RelativeLayout phone1Layout = findViewById(R.id.phone1Layout);
         TextView phone1TextView = findViewById(R.id.phone1);
         TextView phone1LabelTextView = findViewById(R.id.phone1Label);

         if (phone1Layout != null)
         {
            phone1Layout.setVisibility(View.VISIBLE);
            if (phone1TextView != null) phone1TextView.setText(phone1);
            String phone1Label = getString(R.string.Contact34624_phone1_label);
            if (phone1LabelTextView != null) phone1LabelTextView.setText(phone1Label);

            phone1Layout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  IntentHelper.dialPhone(Contact34624.this, phone1);
               }
            });
         }
      }

      if (showPhone2)
      {
         RelativeLayout phone2Layout = findViewById(R.id.phone2Layout);
         TextView phone2TextView = findViewById(R.id.phone2);
         TextView phone2LabelTextView = findViewById(R.id.phone2Label);
         ImageView phone2IconImageView = findViewById(R.id.phone2Icon);

         if (phone2Layout != null)
         {
            phone2Layout.setVisibility(View.VISIBLE);
            if (phone2TextView != null) phone2TextView.setText(phone2);
            String phone2Label = getString(R.string.Contact34624_phone2_label);
            if (phone2LabelTextView != null) phone2LabelTextView.setText(phone2Label);
            // Only the first visible phone row gets an icon. For example, with phone1 empty and
            // phone2 and phone3 set, the icon appears on phone2 only.
            if (phone2IconImageView != null && !showPhone1) phone2IconImageView.setVisibility(View.VISIBLE);

            phone2Layout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  IntentHelper.dialPhone(Contact34624.this, phone2);
               }
            });
         }
      }

      if (showPhone3)
      {
         RelativeLayout phone3Layout = findViewById(R.id.phone3Layout);
         TextView phone3TextView = findViewById(R.id.phone3);
         TextView phone3LabelTextView = findViewById(R.id.phone3Label);
         ImageView phone3IconImageView = findViewById(R.id.phone3Icon);

         if (phone3Layout != null)
         {
            phone3Layout.setVisibility(View.VISIBLE);
            if (phone3TextView != null) phone3TextView.setText(phone3);
            String phone3Label = getString(R.string.Contact34624_phone3_label);
            if (phone3LabelTextView != null) phone3LabelTextView.setText(phone3Label);
            if (phone3IconImageView != null && !showPhone1 && !showPhone2) phone3IconImageView.setVisibility(View.VISIBLE);

            phone3Layout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  IntentHelper.dialPhone(Contact34624.this, phone3);
               }
            });
         }
      }

      if (showPhone4)
      {
         RelativeLayout phone4Layout = findViewById(R.id.phone4Layout);
         TextView phone4TextView = findViewById(R.id.phone4);
         TextView phone4LabelTextView = findViewById(R.id.phone4Label);
         ImageView phone4IconImageView = findViewById(R.id.phone4Icon);

         if (phone4Layout != null)
         {
            phone4Layout.setVisibility(View.VISIBLE);
            if (phone4TextView != null) phone4TextView.setText(phone4);
            String phone4Label = getString(R.string.Contact34624_phone4_label);
            if (phone4LabelTextView != null) phone4LabelTextView.setText(phone4Label);
            if (phone4IconImageView != null && !showPhone1 && !showPhone2 && !showPhone3) phone4IconImageView.setVisibility(View.VISIBLE);

            phone4Layout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  IntentHelper.dialPhone(Contact34624.this, phone4);
               }
            });
         }
      }

      // The phone separator needs at least one phone and one later contact section. The
      // description is not counted here because it has its own separator.
      if (showPhone1 || showPhone2 || showPhone3 || showPhone4)
      {
         if (showEmail || showWebsite || showAddress)
         {
            View phoneSeparator = findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null) phoneSeparator.setVisibility(View.VISIBLE);
         }
      }

      if (showEmail)
      {
         RelativeLayout emailLayout = findViewById(R.id.emailLayout);
         TextView emailTextView = findViewById(R.id.email);

         if (emailLayout != null)
         {
            emailLayout.setVisibility(View.VISIBLE);
            if (emailTextView != null) emailTextView.setText(email);

            emailLayout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  IntentHelper.sendEmail(Contact34624.this, email, "", "");
               }
            });

            // The email separator shows only when the email row itself was revealed and a website
            // or address row follows.
            if (showWebsite || showAddress)
            {
               View emailSeparator = findViewById(R.id.emailSeparator);
               if (emailSeparator != null) emailSeparator.setVisibility(View.VISIBLE);
            }
         }
      }

      if (showWebsite)
      {
         RelativeLayout websiteLayout = findViewById(R.id.websiteLayout);
         TextView websiteTextView = findViewById(R.id.website);

         if (websiteLayout != null)
         {
            websiteLayout.setVisibility(View.VISIBLE);
            if (websiteTextView != null) websiteTextView.setText(websiteUrl);

            websiteLayout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  // If opening the URL throws ActivityNotFoundException, a short toast replaces
                  // the crash.
                  try
                  {
                     IntentHelper.openWebsite(Contact34624.this, websiteUrl);
                  }
                  catch (ActivityNotFoundException anfe)
                  {
                     Toast.makeText(Contact34624.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
               }
            });

            if (showAddress)
            {
               View websiteSeparator = findViewById(R.id.websiteSeparator);
               if (websiteSeparator != null) websiteSeparator.setVisibility(View.VISIBLE);
            }
         }
      }

      if (showAddress)
      {
         RelativeLayout addressLayout = findViewById(R.id.addressLayout);
         TextView addressTextView = findViewById(R.id.addressText);

         if (addressLayout != null)
         {
            addressLayout.setVisibility(View.VISIBLE);
            if (addressTextView != null)
            {
               // The address resource is HTML. It is rendered styled here and flattened to plain
               // text wherever it is handed on for the map or the contact.
               addressTextView.setText(Html.fromHtml(addressText));
            }

            // Read outside the listener so the tap handler captures one fixed value.
            final String addressCoordinates = getString(R.string.Contact34624_address_coordinates);

            addressLayout.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  String label;

                  // The map label prefers the on-screen title and falls back to the address as
                  // plain text.
                  if (!contactUsTitle.equals(""))
                     label = contactUsTitle;
                  else
                  {
                     label = Html.fromHtml(addressText).toString();
                  }

                  // Coordinates, when set, take priority. The address text is sent to the map only
                  // when the coordinates resource is empty.
                  if (!addressCoordinates.equals(""))
                     IntentHelper.openMapLocation(Contact34624.this, addressCoordinates, label);
                  else
                  {
                     IntentHelper.openMapAddress(Contact34624.this, Html.fromHtml(addressText).toString(), label);
                  }
               }
            });
         }
      }

      if (showDescription)
      {
         TextView descriptionTextView = findViewById(R.id.description);
         View descriptionSeparator = findViewById(R.id.descriptionSeparator);

         // Show the separator
         if (showPhone1 || showPhone2 || showPhone3 || showPhone4 || showEmail || showWebsite || showAddress)
         {
            // The divider shows only when some section above is visible. A description on its own
            // gets none.
            if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
         }

         if (descriptionTextView != null)
         {
            descriptionTextView.setVisibility(View.VISIBLE);

            // Rendered as HTML, like the address.
            descriptionTextView.setText(Html.fromHtml(contactUsDescription));
         }
      }

      // Loaded after all rows are set up. onDelayedAdLoad targets the same container.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void setContentView()
   {
      // This layout must contain the row, icon and separator ids looked up in onCreate and
      // onToolbarSwatchReady. Each lookup is null-checked, so a missing id is skipped.
      setContentView(R.layout.contact_us_main);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
      // The item stays null until the menu is inflated.
      addContactItem = menu.findItem(R.id.add_contact);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         case R.id.add_contact:
         {
            // key and typeKey start empty, so the first advance yields the primary slot.
            // phoneCount tracks how many slots are filled.
            String key = "";
            String typeKey = "";
            int phoneCount = 0;

            Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            // Both the name and the company come from the activity title, not from the on-screen
            // heading resource.
            String contactUsTitle = getString(R.string.Contact34624_activity_title);
            if (!contactUsTitle.equals(""))
            {
               addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactUsTitle);
               addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactUsTitle);
            }

            String contactUsPhone = getString(R.string.Contact34624_phone1);
            if (!contactUsPhone.equals(""))
            {
               String contactUsPhoneLabel = getString(R.string.Contact34624_phone1_label);
               ++phoneCount;

               key = nextPhoneKey(key);
               typeKey = nextPhoneTypeKey(typeKey);

               addContactIntent.putExtra(key, contactUsPhone);

               // A built-in type goes in as an int and a custom label as its string, both under
               // the same type key.
               int phoneTypeId = phoneTypeFromLabel(contactUsPhoneLabel);
               if (phoneTypeId != 0)
               {
                  addContactIntent.putExtra(typeKey, phoneTypeId);
               }
               else
               {
                  addContactIntent.putExtra(typeKey, contactUsPhoneLabel);
               }
            }

            contactUsPhone = getString(R.string.Contact34624_phone2);
            if (!contactUsPhone.equals(""))
            {
               String contactUsPhoneLabel = getString(R.string.Contact34624_phone2_label);
               ++phoneCount;

               key = nextPhoneKey(key);
               typeKey = nextPhoneTypeKey(typeKey);

               addContactIntent.putExtra(key, contactUsPhone);

               int phoneTypeId = phoneTypeFromLabel(contactUsPhoneLabel);
               if (phoneTypeId != 0)
               {
                  addContactIntent.putExtra(typeKey, phoneTypeId);
               }
               else
               {
                  addContactIntent.putExtra(typeKey, contactUsPhoneLabel);
               }
            }

            contactUsPhone = getString(R.string.Contact34624_phone3);
            if (!contactUsPhone.equals(""))
            {
               String contactUsPhoneLabel = getString(R.string.Contact34624_phone3_label);
               ++phoneCount;

               key = nextPhoneKey(key);
               typeKey = nextPhoneTypeKey(typeKey);

               addContactIntent.putExtra(key, contactUsPhone);

               int phoneTypeId = phoneTypeFromLabel(contactUsPhoneLabel);
               if (phoneTypeId != 0)
               {
                  addContactIntent.putExtra(typeKey, phoneTypeId);
               }
               else
               {
                  addContactIntent.putExtra(typeKey, contactUsPhoneLabel);
               }
            }

            // After three numbers all slots are taken, and nextPhoneKey would return the third key
            // again and overwrite phone3, so phone4 is dropped. For example, with phones 1, 2 and
            // 4 set, the count here is 2 and phone4 takes the tertiary slot.
            if (phoneCount < 3)
            {
               contactUsPhone = getString(R.string.Contact34624_phone4);
               if (!contactUsPhone.equals(""))
               {
                  String contactUsPhoneLabel = getString(R.string.Contact34624_phone4_label);
                  ++phoneCount;

                  key = nextPhoneKey(key);
                  typeKey = nextPhoneTypeKey(typeKey);

                  addContactIntent.putExtra(key, contactUsPhone);

                  int phoneTypeId = phoneTypeFromLabel(contactUsPhoneLabel);
                  if (phoneTypeId != 0)
                  {
                     addContactIntent.putExtra(typeKey, phoneTypeId);
                  }
                  else
                  {
                     addContactIntent.putExtra(typeKey, contactUsPhoneLabel);
                  }
               }
            }

            String contactUsEmail = getString(R.string.Contact34624_email);
            if (!contactUsEmail.equals(""))
            {
               addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactUsEmail);
               // When present, the email and the postal address are both filed as work entries.
               addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            String contactAddressText = getString(R.string.Contact34624_address_text);
            if (!contactAddressText.equals(""))
            {
               // Html.fromHtml strips the markup so the contacts app receives plain text.
               addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(contactAddressText).toString());

               addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }

            try
            {
               // If no app handles the insert intent, a toast is shown. The item counts as handled
               // either way.
               startActivity(addContactIntent);
            }
            catch (ActivityNotFoundException anfe)
            {
               Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
            }
            return true;
         }
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int colorID)
   {
      // A zero color leaves the icons as they are.
      if (backgroundColor != 0)
      {
         // All seven icons are tinted, including those in rows hidden because their resource is
         // empty. SRC_IN keeps each icon's shape and replaces its color.
         ImageView phone1IconImageView = findViewById(R.id.phone1Icon);
         if (phone1IconImageView != null) phone1IconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView phone2IconImageView = findViewById(R.id.phone2Icon);
         if (phone2IconImageView != null) phone2IconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView phone3IconImageView = findViewById(R.id.phone3Icon);
         if (phone3IconImageView != null) phone3IconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView phone4IconImageView = findViewById(R.id.phone4Icon);
         if (phone4IconImageView != null) phone4IconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView emailIconImageView = findViewById(R.id.emailIcon);
         if (emailIconImageView != null) emailIconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView websiteIconImageView = findViewById(R.id.websiteIcon);
         if (websiteIconImageView != null) websiteIconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
         ImageView addressIconImageView = findViewById(R.id.addressIcon);
         if (addressIconImageView != null) addressIconImageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   public void onStop()
   {
      super.onStop();
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad()
   {
      // The base behaviour runs first, then the content ad is loaded again into the container that
      // onCreate uses.
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
}
