package com.sydarel;

/**
 * Listener notified about the state of provider updates
 * 
 */
public interface UpdateStatusListener {
	
	/**
	 * Called when update process is started
	 */
	void onRefreshStarted();
	
	/**
	 * Called when update process is finished
	 */
	void onRefreshFinished();
}
