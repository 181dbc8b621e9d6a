/*
 * A settings preference that, when clicked, runs the base Preference click handling and then
 * starts VoicesActivity from the context it was built with.
 */
package com.sydarel;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class LinkPreference extends Preference {
	
	Context context;
	
	public LinkPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public LinkPreference(Context context, AttributeSet attrs) { 
        super(context, attrs);
        this.context = context;
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		
		Intent intent = new Intent(context, VoicesActivity.class);
        context.startActivity(intent);
	}
	
}
