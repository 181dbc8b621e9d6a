/*
 * Shows the list of stored updates and works on them through the bound service. onStart binds the
 * service and onStop unbinds it. onResume posts message 0 to UpdateListHandler, which queries or
 * requeries the cursor, refreshes the adapter and posts itself again every 5 seconds while active
 * is true; onPause stops that loop and closes the cursor. Menu items and toolbar actions change
 * data through the service and then post message 0 for an immediate refresh.
 */
package com.sydarel;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class UpdateListActivity extends ListActivity {
	
	UpdateAdapter adapter;
	
	/**
	 * The handler sets this on the first query; onPause closes it and sets it to null, so the next
	 * refresh runs a new query.
	 */
	Cursor cursor;

	boolean active = true;
	
	/**
	 * Set once the provider list has opened automatically, so the handler opens it at most once
	 * per activity instance.
	 */
	boolean addPromptShown = false;
	
	Handler handler = new UpdateListHandler(this);
	
	boolean bound = false;
	
	RadioMeService service;

    private ServiceConnection serviceConnection = new UpdateListServiceConnection(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.update_list);	
		
		adapter = new UpdateAdapter(this);
		setListAdapter(adapter);
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}
	
	/**
	 * On click in menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {				
	
		// The ids match the ones given to menu.add in onCreateOptionsMenu; any other id returns
		// false so the item is left to other handlers.
		switch (item.getItemId()) {
		
			case 1:
				service.markAllAsRead();
				handler.sendEmptyMessage(0);
				return true;			
							
			case 2:
				service.markAllAsUnread();
				service.startSpeakThread();		
				handler.sendEmptyMessage(0);
				return true;				
				
			case 3:
				service.clearUpdates();
				handler.sendEmptyMessage(0);
				return true;	
				
			default:	
				return false;
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 1, 0, R.string.menu_mark_read).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 2, 0, R.string.menu_mark_unread).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, 3, 0, R.string.menu_clear).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}		
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		
		Update update = adapter.getUpdate(position);
		
		// The chosen update reaches the detail screen through a static field, not through the
		// intent.
		UpdateDetailActivity.selectedUpdate = update;
		
		Intent intent =  new Intent(this, UpdateDetailActivity.class);
		startActivity(intent);
	}	
	
	@Override
	protected void onPause() {		
		super.onPause();

		active = false;
		
		// Removing the pending message 0 ends the refresh loop until onResume posts a new one.
		handler.removeMessages(0);
		
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}	

	public void onBackAction(View view) {
		finish();
	}
	
	public void onPreferencesAction(View view) {
		Intent intent =  new Intent(this, PreferencesActivity.class);
	    startActivity(intent);	
	}
	
	public void onAddAction(final View view) {		
		Intent intent =  new Intent(getApplicationContext(), ProviderListActivity.class);
	    startActivity(intent);
	}	
	
	public void onRefreshAction(View view) {
		service.setState(0);
		handler.sendEmptyMessage(0);
	}	
		
	@Override
	protected void onResume() {		
		super.onResume();
		active = true;		
		handler.sendEmptyMessage(0);
	}	
		
	@Override
	public void onStart() {
	    super.onStart();	    
	    
	    bindService(new Intent(this, RadioMeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	    // Set together with the bind request, so onStop unbinds only when a bind was requested.
	    bound = true;
	}	
	
	@Override
	public void onStop() {
	    super.onStop();
	  
	    if (bound) {
	    	unbindService(serviceConnection);
	    	bound = false;
	    }
    }
}
