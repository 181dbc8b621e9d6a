/*
 * Builds one checkbox per entry of activity.checkboxIds, which maps ids to labels, and adds each
 * to optionsView. A box is checked when its id appears in the comma-separated provider.option4
 * string; for example "3,7" checks the boxes with ids 3 and 7. The list title text is then set.
 */
package com.sydarel;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Iterator;

final class ListCheckHandler extends Handler {

	final ProviderDetailActivity activity;
	
	ListCheckHandler(ProviderDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Stays empty when option4 is null or "", so every box starts unchecked.
		String[] selectedLists = new String[0];

		if (ProviderDetailActivity.provider.option4 != null && !"".equals(ProviderDetailActivity.provider.option4)) {
			selectedLists = ProviderDetailActivity.provider.option4.split(",");
		}
		
		Iterator it = activity.checkboxIds.keySet().iterator();
		while (it.hasNext()) {
			int id = ((Integer)it.next()).intValue();
			CheckBox checkBox = new CheckBox(activity);
			checkBox.setId(id);
			
			checkBox.setTextSize(18);
			checkBox.setTextColor(Color.parseColor(activity.getString(R.color.foreground)));
			
			checkBox.setText((CharSequence)activity.checkboxIds.get(Integer.valueOf(id)));
			checkBox.setChecked(false);

			for (int i = 0; i < selectedLists.length; i++) {
				try {
					// Entries that are not numbers throw and are skipped by the empty catch.
					if (Integer.valueOf(selectedLists[i]).intValue() == id) {
						checkBox.setChecked(true);
					}
				} catch (Exception e) {
				}
			}

			activity.optionsView.addView(checkBox);
		}

		if (activity.optionsView != null) {
			TextView tv = (TextView)activity.optionsView.findViewById(R.id.ListTitle);
			if (tv != null) {
				tv.setText(R.string.provider_twitter_lists);
			}
		}
	}
	
}
