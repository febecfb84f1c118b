/*
 * Same JavaScript bridge as the annotated variant, without @JavascriptInterface annotations. It
 * depends on WebView levels that expose public methods without them.
 */
package com.pelnelin.chmshelf.bridge;

public class JSObjectPreJB extends JSObject {
	Object m_obj = new Object(){
		@Override
		public String toString(){ return "chmReaderInjectedObject"; }
		
		public void out(String txt){ m_controler.speak(txt); }

		public String canShare(){ return m_controler.canShare()?"y":""; }
		
		public void share(String url){ m_controler.shareImage(url); }
	};
	
	@Override
	public Object getJSObject() { return m_obj; }
}
