/*
 * Lists provider accounts from a cursor. Each row is built from a ProviderAccount loaded at its
 * position: the image through the shared ImageCache, the user id, the name of the provider type,
 * and an active toggle whose changes reach ProviderListActivity through ProviderCheckedListener. A
 * fresh view is inflated on every call.
 */
package com.sydarel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sydarel.providers.ProviderAccount;
import com.sydarel.providers.ProviderStore;

public final class ProviderAdapter extends BaseAdapter {

	public ProviderAdapter(Context context) {
		this.context = context;
		this.imageCache = ImageCache.getInstance();
	}
		
	Context context;
	ImageCache imageCache;
	Cursor cursor;
	
	/**
	 * Builds a new ProviderAccount from the cursor row on every call. Returns null when no cursor
	 * is set.
	 */
	public final ProviderAccount getProviderItem(int position) {
		
		if (cursor == null) {
			return null;
		}
		
		ProviderAccount item;
		cursor.moveToPosition(position);
		item = new ProviderAccount();
		item.load(cursor);
		
		return item;
	}
	
	
	public final void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public final int getCount() {
		if (cursor == null) {
			return 0;
		}
		return cursor.getCount();
	}
	
	@Override
	public final Object getItem(int position) {
		return position;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View view, ViewGroup viewGroup) {
		LinearLayout row = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.provider_adapter, viewGroup, false);
  
		ProviderAccount item = getProviderItem(position);
		
		ImageView image = (ImageView) row.findViewById(R.id.Image);
		// May start a background load that sets this ImageView's image later.
		imageCache.setImage(context, image, item.providerType, item.imageUrl);

		TextView title = (TextView) row.findViewById(R.id.Title);
		title.setText(item.userId);

		TextView type = (TextView) row.findViewById(R.id.Type);
		type.setText(ProviderStore.getNameResId(item.providerType));

		ToggleButton button = (ToggleButton) row.findViewById(R.id.ToggleButton);
		button.setChecked(item.active);
		// A focusable child in a list row would take focus away from the row, so the row itself
		// stays clickable.
		button.setFocusable(false);
		// The listener is attached after setChecked, so setting the initial state does not call
		// toggleProvider.
		button.setOnCheckedChangeListener(new ProviderCheckedListener(this, item));
        
		return row;
	}
}
