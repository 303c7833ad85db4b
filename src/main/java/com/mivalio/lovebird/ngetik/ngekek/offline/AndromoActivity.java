package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content through the setContentView() hook, sets up the
 * toolbar and tells the screen the toolbar's colors once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   /**
    * Tells whether an activity has a parent screen to go up to: one of the class names that it
    * gives as its parents is an activity of this app other than itself.
    */
   public static class ParentChecker
   {
      public boolean check(Activity activity, String flavor)
      {
         if (!(activity instanceof AndromoActivity)) return false;
         for (String className : ((AndromoActivity)activity).getParentClassNamesArray())
         {
            if (className.equals(activity.getClass().getName())) continue;
            try
            {
               if (Activity.class.isAssignableFrom(Class.forName(className))) return true;
            }
            catch (ClassNotFoundException e)
            {
               // Not a class of this app: not a parent.
            }
         }
         return false;
      }
   }

   protected abstract void setContentView();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract boolean isParentReachable();

   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isDetailActivity();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView();

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         if (isToolbarEnabled())
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
         else
            actionBar.hide();
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
      // The toolbar takes the theme's primary color; -1 leaves the title color to the toolbar theme.
      onToolbarSwatchReady(AppUtils.getThemeColor(this), -1);
   }

   protected void setToolbarTitle(int titleId)
   {
      setTitle(titleId);
   }

   public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch)
   {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == android.R.id.home)
      {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /** Called when the screen's ads may load; the screens load theirs into their own container. */
   public void onDelayedAdLoad()
   {
   }

   protected void onToolbarSwatchReady(int backgroundColor, int colorID)
   {
   }
}
