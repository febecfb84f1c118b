/*
 * WebView text size, layout algorithm, zoom density and wide-viewport values held as static
 * fields, plus an initialized flag.
 */
package com.pelnelin.chmshelf.utils;

import android.webkit.WebSettings;

public class WSettings
{
    public static WebSettings.TextSize text_size;
    public static WebSettings.LayoutAlgorithm layout_alg;
    public static WebSettings.ZoomDensity zoom_density;
    public static boolean wide_view_port;
    
    public static boolean initialized = false;

}
