/*
 * Forwards text-to-speech utterance completion to a controller, with the listener style chosen by
 * API level. createInstance builds one of the two named subclasses through
 * Utils.createJellyBeanCompat, then init stores the controller before bindEvents registers on its
 * TTS engine.
 */
package com.pelnelin.chmshelf.bridge;

import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.utils.Utils;

public abstract class TTSCompletion {
	protected ControlerShelfAbstract.ISpeakComplete m_controler;
	
	/**
	 * The controller must be stored first, because bindEvents in the subclasses reads m_controler.
	 */
	public void init(ControlerShelfAbstract.ISpeakComplete controler) {
		m_controler = controler;
		bindEvents();
	}
	
	protected abstract void bindEvents();
	
	public static TTSCompletion createInstance(ControlerShelfAbstract.ISpeakComplete controler) {
		TTSCompletion v = (TTSCompletion) Utils.createJellyBeanCompat("com.pelnelin.chmshelf.bridge.TTSCompletionPreJB", 
				"com.pelnelin.chmshelf.bridge.TTSCompletionPostJB");
		v.init(controler);
		return v;
	}
}
