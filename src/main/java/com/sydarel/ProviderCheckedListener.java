/*
 * Passes a toggle's new checked state, together with the account row id captured at construction,
 * to toggleProvider. The adapter's context must be a ProviderListActivity, or the cast throws.
 */
package com.sydarel;

import android.widget.CompoundButton;

import com.sydarel.providers.ProviderAccount;

final class ProviderCheckedListener implements
		CompoundButton.OnCheckedChangeListener {

	final ProviderAdapter adapter;
	final ProviderAccount item;
	final long id;

	ProviderCheckedListener(ProviderAdapter adapter, ProviderAccount item) {
		this.adapter = adapter;
		this.item = item;
		this.id = item.rowId;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton chkbx, boolean isChecked) {
    	  ((ProviderListActivity)adapter.context).toggleProvider(id, isChecked);
	}
}
