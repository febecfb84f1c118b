/*
 * Base for the object injected into a WebView for JavaScript, bound to a view controller that
 * speaks text and shares images. createInstance picks an implementation through
 * Utils.createVersionCompat and then calls init.
 */
package com.pelnelin.chmshelf.bridge;

import android.os.Build;

import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.utils.Utils;

public abstract class JSObject {
	/**
	 * Caches the isJSBroken result, so the API level is tested only on the first call.
	 */
	private static int m_stat = 0; // 0 - unknown, 1 - true, 2 false
	protected ControlerPageCHMAbstract.IViewControler m_controler;
	
	public void init(ControlerPageCHMAbstract.IViewControler controler){
		m_controler = controler;
	}
	/** JavaScript is considered broken for some versions */
	public static boolean isJSBroken(){
		if (m_stat==0){
			// Levels 9, 10 and 17 are treated as broken, and every other level as working.
			m_stat = (Build.VERSION.SDK_INT == 9 || 
					   Build.VERSION.SDK_INT == 10 ||
					   Build.VERSION.SDK_INT == 17)?1:2;
		} 
		return (m_stat==1); 
	}
	
	public static JSObject createInstance(ControlerPageCHMAbstract.IViewControler controler){
		JSObject obj = (JSObject) Utils.createVersionCompat(
				"com.pelnelin.chmshelf.bridge.JSObjectPreJB", 
				"com.pelnelin.chmshelf.bridge.JSObjectPostJB", 18);
		obj.init(controler);
		return obj;
	}
	
	public abstract Object getJSObject();
	
	public static boolean isImageShareOnly(){
		// True on API level 12 and up.
		return Build.VERSION.SDK_INT >= 12;
	}
}
