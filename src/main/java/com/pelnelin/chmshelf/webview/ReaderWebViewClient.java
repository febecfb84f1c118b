/*
 * Steers link clicks in the reader WebView. Plain http links and links without the content host
 * are left to the WebView. Other links are rewritten onto the main content URL, carrying over the
 * current page's book id segment when the link lacks one, and are then loaded directly. Load
 * errors show as a short toast.
 */
package com.pelnelin.chmshelf.webview;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelnelin.chmshelf.ConstantsCP;
import com.pelnelin.chmshelf.FragmentCHM;

import java.util.regex.Pattern;

public final class ReaderWebViewClient extends WebViewClient {

	final private Activity activity;
	private final Pattern p = Pattern.compile("/");
    /**
     * Reused on each call and cleared right after loading, so no text carries over between links.
     */
    final StringBuilder url_builder = new StringBuilder(100);
    
	
	
	public ReaderWebViewClient(FragmentCHM chmReader, Activity activity)
	{
		this.activity = activity;
	}

    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
    	if (url.startsWith("http://"))
	    {
	        return false;
	    }
    	
	    // A url without the host, such as a secure web or mail link, is left to the WebView.
	    int loc =  url.lastIndexOf(String.valueOf(ConstantsCP.URL_HOST));
	    if (loc < 0)
	    	return false;
	    url = "content://" + url.substring(loc);
	    
	    // the page shown now, whose book id a link without one is given
	    String orig_url = view.getUrl();
	    if (url != null && orig_url != null) 
	    {
	    	String path[] = p.split(orig_url);
	    	String new_path[] = p.split(url);

	    	// 10 is the length of "content://"
	    	boolean need_fix = loc == 10; 
	    	// Rewriting is skipped when the current page's segment starts with 1-9 and matches the
	    	// link's segment.
	    	boolean warped_already = need_fix && path.length > 3 && path[3].charAt(0) <= '9' && path[3].charAt(0) >= '1' && path[3].equalsIgnoreCase(new_path[3]); 
	    	boolean repaired_already = need_fix && new_path.length > 3 && new_path[3].charAt(0) <= '9' && new_path[3].charAt(0) >= '1'; 

	    	if (!repaired_already && !warped_already)
	    	{
	    		url_builder.append(ConstantsCP.CP_MAIN_URL_NO_TRAILING);
	    		if (need_fix)
	    		{
	    			url_builder.append('/');
	    			url_builder.append(path[3]);
	    		}
	    		// Appends what follows scheme and host, such as "/page.htm". With current id "12"
	    		// the loaded URL is the main URL followed by "/12/page.htm".
	    		url_builder.append(url.substring(ConstantsCP.URL_HOST.length + 10));
	    		view.loadUrl(url_builder.toString());
	    		url_builder.setLength(0);
	    		return true;
	    	}
	    }
	    return false;
    }

    public void onReceivedError(WebView view, int	errorCode, 	String description, String	failingUrl)
    {
        Toast.makeText(activity, "Oh no! "+description, Toast.LENGTH_SHORT).show();
    }
}
