package com.sydarel;

/**
 * Listener notified about the state of the text-to-speech engine
 * 
 */
public interface TtsListener {
	
	/**
	 * Called when the engine could not be started
	 */
	void onTtsError();
	
	/**
	 * Called when an utterance has been spoken
	 */
	void onSpeechCompleted();
}
