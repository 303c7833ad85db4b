/*
 * Checks that CustomCheckboxPreference, once bound to a row whose title view starts as
 * single-line, shows its title in full and lets it wrap over several lines.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
   @Test
   public void boundTitleWraps()
   {
      Context context = RuntimeEnvironment.getApplication();
      // A minimal row holding only a title with the android.R.id.title id, which the view holder
      // looks up; it starts single-line so the binding must change that.
      LinearLayout row = new LinearLayout(context);
      TextView title = new TextView(context);
      title.setId(android.R.id.title);
      title.setSingleLine(true);
      row.addView(title);

      CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
      preference.setTitle("A long preference title that needs more than one line to be read whole");
      // The test view holder wraps the row, so binding works on this title view.
      preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

      assertEquals(preference.getTitle().toString(), title.getText().toString());
      // More than one line proves binding undid the single-line setting.
      assertTrue(title.getMaxLines() > 1);
      assertEquals(View.VISIBLE, title.getVisibility());
   }
}
