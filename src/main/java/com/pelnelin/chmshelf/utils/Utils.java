/*
 * Static helpers for a CHM reader that filter .chm files, convert HTML files to UTF-8 and format
 * sizes, names, MIME types and locales. Conversion runs convertToUTF8, which detects the charset,
 * decodes the file and hands only the first decoded chunk to changeMetaTag, which uses insertTag
 * to write a UTF-8 meta tag in place of the old one. Other helpers pick version-specific classes
 * or methods by reflection on Build.VERSION.SDK_INT. Two statics persist between calls: the cached
 * display width and the zoom-method lookup status.
 */
package com.pelnelin.chmshelf.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

public class Utils
{
    /**
     * Meta tag written into converted HTML so the page declares the UTF-8 encoding it now has.
     */
    static final char [] str_meta = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">".toCharArray();
    public static Pattern chm_name_pattern = Pattern.compile("\\.chm$",Pattern.CASE_INSENSITIVE);

    /**
     * Accepts non-hidden directories as well as non-hidden .chm files, so a browser can descend
     * into folders and still see only CHM files.
     */
    public static FileFilter chm_file_name_filter = new FileFilter()
    {
        public boolean accept(File to_test)
        {
            return !to_test.isHidden() && (to_test.isDirectory() || (to_test.isFile() && chm_name_pattern.matcher(to_test.getName()).find()));
        }
    };
    /**
     * The only format code fileSizeToCharSequence accepts; any other value makes it throw.
     */
    public static int FILE_SIZE_FORMAT_AUTO_NODEC = 0x1;
    
    /**
     * Returns the index of the first element equal to obj, or -1; elements must be non-null
     * because equals is called on them.
     */
    public static final int find(String [] arr,Object obj) 
    {
        for(int i = 0; i < arr.length; i++)
            if(arr[i].equals(obj))
                return i;
        
        return -1;
    }
    
    /**
     * Returns true with the cursor on its first row, and the caller then owns the cursor; an empty
     * cursor is closed here and false returned, as is false for null.
     */
    public static final boolean setupCursor(Cursor cur)
    {
        if(cur != null)
            if(cur.moveToFirst())
                return true;
            else
                cur.close();
        
        return false;
    }
    
    /**
     * Null is ignored and an IOException is printed, not thrown, so this can run in cleanup paths.
     */
    public static final void close(Closeable c)
    {
        if(c != null)
            try
			{
				c.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
    }
    
    public static final boolean convertToUTF8(File in_file,File out_file) throws IOException
    {
        return convertToUTF8(in_file, out_file,null);
    }
    
    /**
     * Returns false, without writing out_file, only when the detected charset cannot be resolved;
     * enc, if given, receives the detected name or "unk".
     */
    public static final boolean convertToUTF8(File in_file,File out_file, StringBuilder enc) throws IOException
    {
        UniversalDetector detector = new UniversalDetector(null);
        int nread;
        // Detection reads at most 20 buffers of 4096 bytes (81,920 bytes) or stops earlier once
        // the detector is sure.
        int max_buf = 20;
        byte [] buf = new byte[4096];
        
        FileInputStream fis = new FileInputStream(in_file);
        
        while ((nread = fis.read(buf)) > 0 && max_buf > 0 && !detector.isDone()) 
        {
            detector.handleData(buf, 0, nread);
            max_buf --;
        }
        
        detector.dataEnd();
        
        Utils.close(fis);
        
        String charset_name = detector.getDetectedCharset();

        if(enc != null)
        {
            enc.setLength(0);
            
            if(charset_name == null)
                enc.append("unk");
            else
                enc.append(charset_name);
        }
        
        // Unknown or UTF-8 content is copied byte for byte, with no decoding and no meta-tag
        // change.
        if(charset_name == null || charset_name.equals(Constants.CHARSET_UTF_8))
        {
            FileInputStream fis_c = new FileInputStream(in_file);
            FileOutputStream fos_c = new FileOutputStream(out_file);

            while ((nread = fis_c.read(buf)) > 0) 
            {
                fos_c.write(buf, 0, nread);
            }
            
            fis_c.close();
            fos_c.close();
            
            return true;
        }
        
        Charset charset = null;
        
        try
        {
            charset = Charset.forName(charset_name);
        }catch (UnsupportedCharsetException e)
        {
            
        }catch (Exception e)
        {
            
        }

        try
        {
            // When the JVM lacks the detected name, a related charset is tried: GBK for GB18030,
            // x-windows-950 for BIG5.
            if(charset == null && "GB18030".equals(charset_name))
                charset = Charset.forName("GBK");

            if(charset == null && "BIG5".equals(charset_name))
                charset = Charset.forName("x-windows-950");
            
        }catch (UnsupportedCharsetException e)
        {
            
        }catch (Exception e)
        {
            
        }
        
        if(charset == null)
            return false;
        
        // A byte sequence that the charset cannot decode becomes U+FFFD instead of failing the file.
        CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        
        int chars_read;
        // True until the first chunk is read; only that chunk, up to 8192 chars, is searched for a
        // meta tag or </head>.
        boolean bRemoveMeta = true;
        char [] buf_char = new char[8192];
        
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file),decoder));
        
        BufferedWriter bw = new BufferedWriter(new FileWriter(out_file));
        
        try
        {
            while((chars_read = br.read(buf_char,0,buf_char.length)) >= 0)
            {
                if(!bRemoveMeta)
                {
                    bw.write(buf_char,0,chars_read);
                    continue;
                }
                
                bRemoveMeta = false;
                
                changeMetaTag(buf_char,chars_read, bw);
            }
        }
        finally
        {
            br.close();
            bw.close();
        }
        return true;
    }

    // Replaces the first charset meta tag (or inserts one before </head>) with a UTF-8 one
    private static void changeMetaTag(char[] buf_char, int chars_read, BufferedWriter bw) throws IOException
    {
        // Scans for the first "<meta" followed by whitespace, or for "</head>"; the scan stops 10
        // chars before the end so the lookahead up to i+6 stays inside the buffer.
        int i = 0;
        int j;
        int num_ops = 0;
        boolean bReplaced = false;
        String metaTag;

        while(i < chars_read-10)
        {
            if(bReplaced)
                break;
            
            ++num_ops;

            // Caps total character checks, including those inside a tag, at 20000 so a huge first
            // chunk is not scanned fully.
            if(num_ops > 20000)
                break;

            if ( (buf_char[i] == '<') &&  (buf_char[i+1] == 'm' || buf_char[i+1] == 'M') && (buf_char[i+2] == 'e' || buf_char[i+2] == 'E') 
               && (buf_char[i+3] == 't' || buf_char[i+3] == 'T') && (buf_char[i+4] == 'a' || buf_char[i+4] == 'A') && Character.isWhitespace(buf_char[i+5]))
            {  
                for(j = i+5; j < chars_read && buf_char[j] != '>'; j++)
                {
                    ++num_ops;

                    if(num_ops > 20000)
                        break;
                }
                if ((j < chars_read) && (buf_char[j] == '>')) 
                {
                    metaTag= String.valueOf(buf_char, i, j-i).toLowerCase();
                    
                    // Only meta tags mentioning content-type or charset are replaced; other meta
                    // tags are stepped past one character at a time.
                    if( metaTag.indexOf("content-type") > 0 || metaTag.indexOf("charset") > 0)
                    {
                        bReplaced = true;
                        Utils.insertTag(buf_char,chars_read,bw,i,j);
                    }
                }
                
                if(!bReplaced)
                    i++;
                
            } else if ((buf_char[i] == '<') && (buf_char[i+1] == '/') && (buf_char[i+2] == 'h' || buf_char[i+2] == 'H')
                         && (buf_char[i+3] == 'e' || buf_char[i+3] == 'E') && (buf_char[i+4] == 'a' || buf_char[i+4] == 'A') 
                         && (buf_char[i+5] == 'd' || buf_char[i+5] == 'D') && (buf_char[i+6] == '>')) 
            {
                bReplaced = true;
                // Passing j = i-1 drops no characters, so the meta tag is inserted just before
                // </head>.
                Utils.insertTag(buf_char,chars_read,bw,i,i-1);
            } else
                i++;

        }
        
        // With no match the chunk is written unchanged.
        if(!bReplaced)
            bw.write(buf_char,0,chars_read);
    }

    /**
     * Writes buf_char[0, i), the UTF-8 meta tag, then everything after index j; e.g. i=10, j=40
     * drops the 31 chars of the old tag including its '>'.
     */
    private static void insertTag(char[] buf_char, int chars_read, BufferedWriter bw, int i, int j) throws IOException
    {
        bw.write(buf_char,0,i);
        bw.write(str_meta,0,str_meta.length);
        bw.write(buf_char,j+1,chars_read-j-1);
    }

    /**
     * Rounds to whole units: 1,572,864 bytes gives 1.5 M and prints "2 M"; 500 bytes gives about
     * 0.49 K and prints "0 K".
     */
    public static CharSequence fileSizeToCharSequence(long size, int format)
    {
     
        if(format == FILE_SIZE_FORMAT_AUTO_NODEC)
        {
            if(size >= 1024*1024)
            {
                StringBuilder ret = new StringBuilder(10);
                ret.append(Math.round(size*1.0/1024/1024));
                ret.append(' ');
                ret.append('M');
                
                return ret;
            }else
            {
                StringBuilder ret = new StringBuilder(10);
                ret.append(Math.round(size*1.0/1024));
                ret.append(' ');
                ret.append('K');
                
                return ret;
            }
        }
        
        throw new RuntimeException("file size format?");
    }

    /**
     * Returns early if interrupted; the InterruptedException is discarded.
     */
    public static final void sleep(long ltime)
    {
        try
        {
            Thread.sleep(ltime);
        
        }catch (InterruptedException e)
        {
            
        }
    }

    /**
     * Copies the builder's characters into a new array of exactly its length.
     */
    public final static char [] toCharArray(StringBuilder cs)
    {
        int len = cs.length();
        char [] ret = new char[len];
        
        cs.getChars(0,len, ret, 0);
        return ret;
    }
    
    public static void dumpEvent(MotionEvent event)
    {
    }
    
    /**
     * Assumes res_id exists under parrent; findViewById returning null would fail on setEnabled.
     */
    static private final void enableButton(View parrent, int res_id,boolean enab)
    {
        View button = parrent.findViewById(res_id);
        
        button.setEnabled(enab);
    }
    /**
     * Splits the input at the delimiters > < { } and ", decodes each run between them with
     * Html.fromHtml and appends the delimiters unchanged; e.g. "a&amp;b<c" becomes "a&b<c".
     */
    public final static void HTMLDecode(CharSequence in, StringBuilder out)
    {
        int nstart = 0;
        int nend = 0;
        char c;
        boolean regular_char;
        
        out.setLength(0);
        
        while(nstart < in.length())
        {
            regular_char = true;
            
            c = 0;
            
            // nend ends one past the character that stopped the loop, so a delimiter sits at
            // nend-1.
            for(; (nend < in.length()) && regular_char; nend++)
            {
                c = in.charAt(nend);

                regular_char = c != '>' && c != '<'  && c != '{'  && c != '}' && c != '\"';
            }
            
            if(regular_char)
            {
                if(nstart < nend)
                {
                    out.append(Html.fromHtml(in.subSequence(nstart, nend).toString()));
                    
                }
                
                nstart = nend;
                
                continue;
            }
            
            // Decodes the run before the delimiter, excluding the delimiter itself.
            if(nstart < nend-1)
            {
                out.append(Html.fromHtml(in.subSequence(nstart, nend-1).toString()));
                
            }
            
            if(c != 0)
                out.append(c);

            nstart = nend;
        }
        
    }
    /**
     * Orders null before any non-null value and empty before non-empty, then compares UTF-16
     * values one by one; a shorter prefix sorts first, so "ab" vs "abc" gives -1.
     */
    public final static int compareCharSequences(CharSequence cs1, CharSequence cs2)
    {
        if(cs1 == cs2)
            return 0;
        
        if(cs1 == null)
            return -1;
        
        if(cs2 == null)
            return 1;
        
        final int len1= cs1.length();
        final int len2= cs2.length();
        
        if(len1 == 0 && len2 == 0)
            return 0;
        
        if(len1 == 0)
            return -1;
        
        if(len2 == 0)
            return 1;
        
        if(cs1.charAt(0) < cs2.charAt(0))
            return -1;
        
        if(cs1.charAt(0) > cs2.charAt(0))
            return 1;
        
        for(int i = 1; (i < len1) && (i < len2); i++)
        {
            if(cs1.charAt(i) < cs2.charAt(i))
                return -1;
            
            if(cs1.charAt(i) > cs2.charAt(i))
                return 1;
        }
        
        if(len1 < len2)
            return -1;
 
        if(len2 < len1)
            return 1;
        
        return 0;
    }
    /**
     * Prints the class of v and of each ancestor to standard output, indenting one more space per
     * level, until a parent is neither View nor ViewParent, such as null.
     */
    public static void showView(Object v,int h)
    {
        if(v == null)
            return;
        
        boolean isView = false;
        boolean isParrentView = false;
        
        if(v instanceof View)
            isView = true;
        
        if(v instanceof ViewParent)
            isParrentView = true;
        
        Object parent = null;
        
        if(!isView && !isParrentView)
            return;
        
        for(int i = 0; i < h; i++)
            System.out.print(' ');
        
        System.out.println(v.getClass());
        
        if(isView)
            parent = ((View)v).getParent();
        
        // For a ViewGroup, which is both, the ViewParent lookup runs last and sets the parent.
        if(isParrentView)
            parent = ((ViewParent)v).getParent();
        
        showView(parent,h+1);
    }
    /**
     * Maps CHM-related extensions case-insensitively: .js, .css, .hhk, .hhc, .htm, .mht and .html;
     * e.g. "index.HTM" gives text/html. Other names go to MimeTypeMap, and null is returned when
     * no extension is found.
     */
    public static String getMimeType(CharSequence ent)
    {
        final int len = ent.length();
        
        if(len >= 3 && (ent.charAt(len-1)=='s' || ent.charAt(len-1)=='S') && (ent.charAt(len-2)=='j' || ent.charAt(len-2)=='J') && ent.charAt(len-3)=='.')
            return "text/javascript";

        if(len >= 4)
        {
            if((ent.charAt(len-1)=='s' || ent.charAt(len-1)=='S') && (ent.charAt(len-2)=='s' || ent.charAt(len-2)=='S') && (ent.charAt(len-3)=='c' || ent.charAt(len-3)=='C') && ent.charAt(len-4)=='.')
                return "text/css";

            if((ent.charAt(len-1)=='k' || ent.charAt(len-1)=='K') && (ent.charAt(len-2)=='h' || ent.charAt(len-2)=='H') && (ent.charAt(len-3)=='h' || ent.charAt(len-3)=='H') && ent.charAt(len-4)=='.')
                return "text/html";

            if((ent.charAt(len-1)=='C' || ent.charAt(len-1)=='c') && (ent.charAt(len-2)=='h' || ent.charAt(len-2)=='H') && (ent.charAt(len-3)=='h' || ent.charAt(len-3)=='H') && ent.charAt(len-4)=='.')
                return "text/html";

            if((ent.charAt(len-1)=='m' || ent.charAt(len-1)=='M') && (ent.charAt(len-2)=='t' || ent.charAt(len-2)=='T') && (ent.charAt(len-3)=='h' || ent.charAt(len-3)=='H') && ent.charAt(len-4)=='.')
                return "text/html";

            if((ent.charAt(len-1)=='t' || ent.charAt(len-1)=='T') && (ent.charAt(len-2)=='h' || ent.charAt(len-2)=='H') && (ent.charAt(len-3)=='m' || ent.charAt(len-3)=='M') && ent.charAt(len-4)=='.')
                return "text/html";
        }
        
        if(len >= 5 && (ent.charAt(len-1)=='l' || ent.charAt(len-1)=='L') && (ent.charAt(len-2)=='m' || ent.charAt(len-2)=='M') && (ent.charAt(len-3)=='t' || ent.charAt(len-3)=='T') && (ent.charAt(len-4)=='h' || ent.charAt(len-4)=='H') && ent.charAt(len-5)=='.')
            return "text/html";
     
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        
        String type = MimeTypeMap.getFileExtensionFromUrl(ent.toString());

        if(type == null)
            return null;
        
        // The extension is lower-cased because MimeTypeMap lookups are keyed by lower-case
        // extensions.
        return mime.getMimeTypeFromExtension(type.toLowerCase());
    }

    /**
     * Width cached after the first call; later calls ignore their activity argument.
     */
    private static Integer displayWidth;
    public static int getDisplayWidth(Activity parrent_activity)
    {
        if(displayWidth == null)
        {
            Display display = parrent_activity.getWindowManager().getDefaultDisplay();

            IDisplayBridge dbridge = null;
            
            try
            {
                // The bridge class is loaded by name so that only the implementation for the
                // running SDK level is ever loaded.
                if(Build.VERSION.SDK_INT <= 13)
                    dbridge = (IDisplayBridge)Class.forName("com.pelnelin.chmshelf.utils.DisplayBridgePreV13").newInstance();
                else
                    dbridge = (IDisplayBridge)Class.forName("com.pelnelin.chmshelf.utils.DisplayBridgePostV13").newInstance();
                    
            }catch (InstantiationException e)
            {
                e.printStackTrace();
            }catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
                
            displayWidth = dbridge.getDisplayWidth(display);
        }
        
        return displayWidth;
    }
    
    /**
     * Instantiates postHC on SDK 11 or later, else preHC, through a public no-argument
     * constructor; reflection failures are printed and null returned.
     */
    public static Object createHoneycombCompat(String preHC, String postHC)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 11)
                return Class.forName(postHC).newInstance();
            else
                return Class.forName(preHC).newInstance();
                
        }catch (InstantiationException e)
        {
            e.printStackTrace();
        }catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Same as createHoneycombCompat with SDK 16 as the threshold.
     */
    public static Object createJellyBeanCompat(String preJB, String postJB)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 16)
                return Class.forName(postJB).newInstance();
            else
                return Class.forName(preJB).newInstance();
                
        }catch (InstantiationException e)
        {
            e.printStackTrace();
        }catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * General form of the compat factories: post is used when SDK_INT is at least verOfNewFeature.
     */
    public static Object createVersionCompat(String pre,String post, int verOfNewFeature)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= verOfNewFeature)
                return Class.forName(post).newInstance();
            else
                return Class.forName(pre).newInstance();
                
        }catch (InstantiationException e)
        {
            e.printStackTrace();
        }catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    

    /**
     * Calls requestLayout on every descendant of v, but not on v itself.
     */
    public static void requestlayout(ViewGroup v)
    {
        Vector<ViewGroup> lst = new Vector<ViewGroup>();
        requestLayoutInner(lst,v);
    }

    /**
     * lst holds the current chain of ancestor groups, deepest first; a child group whose hashCode
     * matches one on the chain is not descended into.
     */
    private static void requestLayoutInner(Vector<ViewGroup> lst,ViewGroup v)
    {
        final int childern = v.getChildCount();
        
        View cc;
        
        boolean bnotFount;
        
        for(int i = 0; i < childern; i++)
        {
            cc = v.getChildAt(i);
            
            if(cc instanceof ViewGroup)
            {
                bnotFount = true;

                for(int j = 0; j < lst.size() && bnotFount; j++)
                    bnotFount = !(lst.get(j).hashCode() == cc.hashCode());
                
                if(bnotFount)
                {
                    lst.add(0, (ViewGroup)cc);
                    
                    try
                    {
                        requestLayoutInner(lst,(ViewGroup)cc);
    
                    }finally
                    {
                        // Removing in finally keeps lst matched to the recursion depth even if a
                        // nested call throws.
                        lst.remove(0);
                    }
                }
            }
            
            // Runs after any recursion, so a group's descendants request layout before the group
            // does.
            cc.requestLayout();
        }
    }

    /**
     * 0 means not tried or found, 1 means lookup failed for another reason and is retried, 2 means
     * setDisplayZoomControls is absent and is never looked up again.
     */
    static private int m_zoomOptionsStatus = 0;
    public static void showZomControls(WebSettings w_settings, boolean show)
    {
        Method m = null;
        
        // The method is looked up on every call from SDK 11 on unless a previous call recorded it
        // as missing.
        if(m_zoomOptionsStatus != 2 && Build.VERSION.SDK_INT >= 11)
        {
            try
            {
                m = w_settings.getClass().getMethod("setDisplayZoomControls", Boolean.TYPE);
                
            }catch (NoSuchMethodException e)
            {
                m_zoomOptionsStatus = 2;

            }catch (Throwable e)
            {
                e.printStackTrace();
                m_zoomOptionsStatus = 1;
            }
        }
        
        if(show)
        {
            // Built-in zoom is enabled before the on-screen controls are turned on; when hiding,
            // the order is reversed.
            w_settings.setBuiltInZoomControls(true);

            if(m != null)
            {
                try
                {
                    m.invoke(w_settings,true);
    
                }catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }

        }else
        {
            if(m != null)
            {
                try
                {
                    m.invoke(w_settings,false);
    
                }catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
            
            w_settings.setBuiltInZoomControls(false);
        }
    }

    /**
     * Returns loc if it is exactly available; otherwise the last available locale with the same
     * language, ignoring case; otherwise loc itself.
     */
    public static Locale normalizeLoc(Locale loc) 
    {
        int f_index = -1;
        Locale ret = loc;
        
        final Locale [] locales = Locale.getAvailableLocales();
        
        final String defaultLang = loc.getLanguage();
        
        for(int i = 0; i < locales.length; i++)
        {
            final Locale l = locales[i];
            
            if(l.equals(loc))
                return loc;
            
            if(defaultLang != null && defaultLang.equalsIgnoreCase(l.getLanguage()))
            {
                f_index = i;
            }
        }
        
        if(f_index > -1)
            ret = locales[f_index];
        
        return ret;
    }

    /**
     * SQL keyword fragments as char arrays, padded with spaces so they can be appended directly
     * between names and values.
     */
    public final static char [] SELECT = "SELECT ".toCharArray();
    public final static char [] WHERE = " WHERE ".toCharArray();
    public final static char [] FROM = " FROM ".toCharArray();
    public final static char [] AND = " AND ".toCharArray();

    /**
     * Ends with "=" so the row id can be appended right after it.
     */
    public final static char [] WHERE_ID = " WHERE _id=".toCharArray();
}
