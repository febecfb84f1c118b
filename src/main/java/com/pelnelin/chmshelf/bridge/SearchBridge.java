/*
 * Picks a SearchBridge subclass by API level, loads it by class name and builds it with the first
 * view passed in. Text reads and event hookup then go through that one static instance. If no
 * subclass can be built, text is read by calling getQuery or getText on the view through
 * reflection, and events are not wired.
 */
package com.pelnelin.chmshelf.bridge;

import android.os.Build;
import android.view.View;

import com.pelnelin.chmshelf.ISearchListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SearchBridge {
	/**
	 * Stays null while loading or construction fails, so every later call tries again; once set,
	 * later views are not checked against it.
	 */
	static private SearchBridge m_bridge = null;

	protected void innerSetEvents(View view, final ISearchListener l) {
		
	}

	/**
	 * Base default yields an empty string; subclasses return the view's real query.
	 */
	protected CharSequence innerGetText(View view) {
		return "";
	}

	/**
	 * Every failure is swallowed and leaves m_bridge null, including the subclasses' constructor
	 * throwing for a view that is not a SearchView, which reaches here wrapped by newInstance.
	 */
	private final static void initBridge(View view) {
		if (m_bridge == null) {
			Class clsBridge = null;
			if (Build.VERSION.SDK_INT >= 11) {
				try {
					clsBridge = Class
							.forName("com.pelnelin.chmshelf.bridge.SearchBridgeHC");
				} catch (Throwable e) {

				}
			}  else if (Build.VERSION.SDK_INT >= 7)
				try {
					clsBridge = Class
							.forName("com.pelnelin.chmshelf.bridge.SearchBridgeEclair");
				} catch (Throwable e) {

				}
			else
				try {
					clsBridge = Class
							.forName("com.pelnelin.chmshelf.bridge.SearchBridgeDONUT");
				} catch (Throwable e) {

				}
			try {
				Constructor<?> cons = null;
				if (clsBridge != null)
					cons = clsBridge.getConstructor(new Class[] { View.class });
				if (cons != null)
					m_bridge = (SearchBridge) cons.newInstance(view);
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Without a bridge, getQuery is tried before getText; if both fail, the result is an empty
	 * string.
	 */
	static public CharSequence doGetText(View view) {
		initBridge(view);
		CharSequence ret = "";
		if (m_bridge != null)
			ret = m_bridge.innerGetText(view);
		else {
			try {
				Method meth = view.getClass().getMethod("getQuery");
				if (meth != null) {					
					ret = (CharSequence) meth.invoke(view);
					return ret;
				}
			} catch (Throwable e1) {

			}
			try {
				Method meth = view.getClass().getMethod("getText");
				if (meth != null) {					
					ret = (CharSequence) meth.invoke(view);
					return ret;
				}
			} catch (Throwable e1) {

			}
		}
		return ret;
	}
	
	static public void setEvents(View view, ISearchListener l) {
		initBridge(view);
		if(m_bridge != null)
			m_bridge.innerSetEvents(view, l);
	}
}
