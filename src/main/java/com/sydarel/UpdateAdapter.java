/*
 * Feeds list rows from a cursor of stored updates. swapCursor installs the cursor and getCount
 * follows it. getView moves the cursor to each position, builds an Update from that row, and fills
 * the recycled or new row with shading, image, message, read color, provider line and user id.
 */
package com.sydarel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydarel.providers.ProviderStore;

public final class UpdateAdapter extends BaseAdapter {

	/**
	 * Null until swapCursor is called, and the adapter reports zero rows until then.
	 */
	Cursor cursor;
	
	ImageCache imageLoader;
	
	private Context context;
	
	public UpdateAdapter(Context context) {
		this.context = context;
		imageLoader = ImageCache.getInstance();
	}
	
	public final Update getUpdate(int position) {
		if (cursor == null) {
			return null;
		}
		
		cursor.moveToPosition(position);
		
		Update update = new Update();
		update.readFromCursor(cursor);
		
		return update;
	}
	
	public final void swapCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public final int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public final Object getItem(int position) {
		// The position itself is returned, not the update; callers that need the update use
		// getUpdate.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		LinearLayout layout;
		
		// A recycled row still shows its previous update, so each branch below must set every
		// field it touches.
		if (view != null) {
			layout = (LinearLayout) view;		
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (LinearLayout) inflater.inflate(R.layout.update_adapter, parent, false);
		}
		
		try {
			LinearLayout changeToGray = (LinearLayout) layout.findViewById(R.id.ChangeToGray);
			
			// Even positions get a tinted background and odd positions a transparent one, so the
			// rows alternate in shade.
			if (position % 2 == 0) {
				changeToGray.setBackgroundColor(Color.parseColor("#197f7f7f"));
			} else {
				changeToGray.setBackgroundColor(Color.parseColor("#00000000"));
			}
			
			Update update = getUpdate(position);
			
			ImageView image = (ImageView) layout.findViewById(R.id.Image);
			imageLoader.setImage(context, image, update.providerType, update.imageUrl);			
			
			TextView text = (TextView) layout.findViewById(R.id.Text);
			text.setText(update.message);
			
			if (update.read) {
				text.setTextColor(Color.BLACK);
			} else {
				text.setTextColor(Color.RED);
			}
			
			if (update.providerType != 0) {
				TextView via = (TextView) layout.findViewById(R.id.Type);						
				// The provider name replaces the "{}" placeholder in the via text, and the
				// relative age from AppUtils.getTimeAgo is appended after a space.
				String viaText = context.getString(R.string.via).replace("{}", context.getString(ProviderStore.getNameResId(update.providerType))) + " " + AppUtils.getTimeAgo(update.timeStamp, context);
				
				via.setText(viaText);
				
				// provider type icon
				ImageView typeIcon = (ImageView) layout.findViewById(R.id.ProviderImage);					
				typeIcon.setImageResource(ProviderStore.getIconResId(update.providerType));			
			} else {
				// A recycled row keeps no via line or icon from its previous update.
				((TextView) layout.findViewById(R.id.Type)).setText("");
				((ImageView) layout.findViewById(R.id.ProviderImage)).setImageDrawable(null);
			}
			
			TextView userId = (TextView) layout.findViewById(R.id.UserId);
			userId.setText(update.userId);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return layout;
	}	
}
