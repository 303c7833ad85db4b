/*
 * Checkbox preference that behaves like the support CheckBoxPreference, except that each time a
 * row is bound it turns off single-line mode on the title.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
   public CustomCheckboxPreference(Context context)
   {
      super(context);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attributeSet)
   {
      super(context, attributeSet);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyle)
   {
      super(context, attributeSet, defStyle);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
   {
      super(context, attributeSet, defStyleAttr, defStyleRes);
   }

   /**
    * Declared final, so subclasses cannot override it. The default binding runs first, and the
    * title change is applied after it.
    */
   @Override
   public final void onBindViewHolder(final PreferenceViewHolder holder)
   {
      super.onBindViewHolder(holder);

      // Let the title wrap onto several lines
      final TextView title = (TextView)holder.findViewById(android.R.id.title);
      // Rows without an android title view are left as bound.
      if (title != null)
         title.setSingleLine(false);
   }
}
