/*
 * Lists voice language codes, each with an activated or deactivated status icon. setVoices
 * replaces both lists. getView turns each code into a display name through a string resource named
 * after it, and picks the icon by whether the code is in the deactivated list.
 */
package com.sydarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class VoiceAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the list shows no rows until setVoices is called.
	 */
	ArrayList voices = new ArrayList();
	
	ArrayList deactivatedVoices = new ArrayList();
	
	private Context context;
	
	public VoiceAdapter(final Context context) {
		this.context = context;
	}

	/**
	 * Sets list of voices to be displayed
	 * 
	 * @param voices language codes to display
	 * @param deactivatedVoices language codes shown as deactivated
	 */
	public final void setVoices(ArrayList voices, ArrayList deactivatedVoices) {
		this.voices = voices;
		this.deactivatedVoices = deactivatedVoices;
	}	

	@Override
	public final int getCount() {
		return voices.size();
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
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated on every call, and convertView is not reused.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.voice_adapter, parent, false);

		String voice = (String) voices.get(position);
		// For a code such as "en", the string resource named lang_en in package com.sydarel is
		// looked up; getIdentifier returns 0 when no such resource exists, and getString then
		// throws.
		int id = context.getResources().getIdentifier("lang_" + voice, "string", "com.sydarel");
		String language = context.getString(id);		
		
		TextView text = (TextView) view.findViewById(R.id.Text);				
		text.setText(language);
		
		ImageView imageStatus = (ImageView) view.findViewById(R.id.ImageStatus);	

		if (deactivatedVoices.contains(voice)) {
			imageStatus.setImageResource(R.drawable.deactivated);				
		} else {
			imageStatus.setImageResource(R.drawable.activated);								
		}
		
		return view;
	}	
}
