/*
 * Registers an UtteranceProgressListener on the controller's TTS engine and forwards only finished
 * utterances, by id, to the controller; start and error events are ignored.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.speech.tts.UtteranceProgressListener;

public class TTSCompletionPostJB extends TTSCompletion {

	@SuppressLint("NewApi")
	protected void bindEvents() {
		UtteranceProgressListener ev = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {

			}
			
			@Override
			public void onError(String utteranceId) {

			}
			
			@Override
			public void onDone(String utteranceId) {
				m_controler.onUtteranceCompleted(utteranceId);
			}
		};
		
		// The engine holds a single progress listener, so this replaces any set before.
		m_controler.getTTS().setOnUtteranceProgressListener(ev);
	}
}
