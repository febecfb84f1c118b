package com.pelnelin.chmshelf;

// Simply a container for current CHM url, scroll position

public class HistoryItem {
    
    CharSequence mUrl;
    int mScrollX;
    int mScrollY;
    
    
    
    public HistoryItem(CharSequence pUrl) {
        mUrl = pUrl;
        mScrollX = 0;
        mScrollY= 0;
    }
    
    public HistoryItem(CharSequence pUrl,
    		int pScrollX,int pScrollY) {
    	mUrl = pUrl;
        mScrollX = pScrollX;
        mScrollY = pScrollY;
    }
          
 
    
}
