/*
 * Object exposed to page JavaScript whose methods forward to the controller. Each callable method
 * carries @JavascriptInterface, which WebView requires on API 17 and up for JavaScript to reach
 * it.
 */
package com.pelnelin.chmshelf.bridge;

import android.webkit.JavascriptInterface;

public class JSObjectPostJB extends JSObject {
	Object m_obj = new Object(){
		@Override
		@JavascriptInterface
		public String toString(){ return "chmReaderInjectedObject"; }
		
		@JavascriptInterface
		public void out(String txt){ m_controler.speak(txt); }

		@JavascriptInterface
		public String canShare(){ return m_controler.canShare()?"y":""; }
		
		@JavascriptInterface
		public void share(String url){ m_controler.shareImage(url); }
	};
	
	@Override
	public Object getJSObject() { return m_obj; }
}
