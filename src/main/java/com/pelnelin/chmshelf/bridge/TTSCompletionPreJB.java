/*
 * Registers the older utterance-completed listener on the controller's TTS engine and passes each
 * completed utterance id to the controller.
 */
package com.pelnelin.chmshelf.bridge;

import android.speech.tts.TextToSpeech;

public class TTSCompletionPreJB extends TTSCompletion {

	@Override
	protected void bindEvents() {
		TextToSpeech.OnUtteranceCompletedListener ev = new TextToSpeech.OnUtteranceCompletedListener() {			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				m_controler.onUtteranceCompleted(utteranceId);				
			}
		};
		
		m_controler.getTTS().setOnUtteranceCompletedListener(ev);
	}
}
