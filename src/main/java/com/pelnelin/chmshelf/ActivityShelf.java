package com.pelnelin.chmshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnelin.chmshelf.bridge.IInterstitialWrap;
import com.pelnelin.chmshelf.bridge.JSObject;
import com.pelnelin.chmshelf.bridge.SearchBridge;
import com.pelnelin.chmshelf.customview.MyProgressDrawable;
import com.pelnelin.chmshelf.customview.MyViewPager;
import com.pelnelin.chmshelf.notifications.ControlBuilderBase;
import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.notifications.IActivityBrowse;
import com.pelnelin.chmshelf.notifications.IActivityMenuBar;
import com.pelnelin.chmshelf.notifications.ITitleListener;
import com.pelnelin.chmshelf.notifications.ViewShelfAbstract;
import com.pelnelin.chmshelf.utils.DialogBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ActivityShelf extends FragmentActivity implements IActivityBrowse, IActivityMenuBar, ViewShelfAbstract {

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d("ActivityLifeCycle", "ActivityShelf onAttachFragment");
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onResumeFragments() {
        Log.d("ActivityLifeCycle", "ActivityShelf onResumeFragments");
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        Log.d("ActivityLifeCycle", "ActivityShelf onPause");
        super.onPause();
        if (out != null) out.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("ActivityLifeCycle", "ActivityShelf onResume");
        super.onResume();
        // Adapter setup runs on every resume, but initAdapters does the work only once per activity:
        // onCreate clears the static menubar_wrap.
        final View rootView = localViewById(R.id.shelf);
        if(rootView != null) initAdapters(rootView);
        initInterstitial();
    }

    @Override
    protected void onStart() {
        Log.d("ActivityLifeCycle", "ActivityShelf onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("ActivityLifeCycle", "ActivityShelf onStop");
        super.onStop();
    }

    private          long                          m_lastToastForFirstPage = 0;
    private          boolean                       m_SearchPanel = false;
    private          float                         m_rate = 1;
    private          ITitleListener                menuBarNotifier;
    PopupWindow pw = null;

    private float lastBrightnessVal;
    private PopupWindow.OnDismissListener pwdismiss = null;

    private CountDownTimer cdtimer = null;
    private IInterstitialWrap m_Interstitial;
    /**
     * This is static, so it is shared by all instances. It is reloaded from the
     * "interstitialCounter" preference in initInterstitial(SharedPreferences).
     */
    private static int m_nInterstitialAddCounter = 0;
    private final static int INTERSTITIAL_INTERVAL = 5;

    /**
     * This runnable is static and keeps only a reference to the activity. onDestroy clears act, so
     * a late close callback from the interstitial does nothing once the activity is gone.
     */
    private static class IntersitialShow implements Runnable
    {
        ActivityShelf act = null;
        @Override
        public void run()
        {
            if (act != null)
                act.afterAddShow();
        }
    }

    private static class IntersitialShowMinimize implements Runnable
    {
        ActivityShelf act = null;
        @Override
        public void run()
        {
            if (act != null)
                act.minimize();
        }
    }

    /**
     * Created once per process and reused. initInterstitial points act at the newest activity each
     * time.
     */
    private static IntersitialShow m_closeAction;
    private static IntersitialShowMinimize m_closeActionMin;

    @Override
    public void onBackPressed() {
        // on the shelf page a second back press minimizes the application
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx == 0) {
            // Back on the shelf page needs two presses. The first only marks the press and shows a
            // toast.
            if (out.isSecondBackPress())
            {
                // The counter is a persisted back-press tally. It must be non-negative before it
                // is compared with INTERSTITIAL_INTERVAL, so a negative value is flipped to
                // positive.
                m_nInterstitialAddCounter = Math.abs(m_nInterstitialAddCounter);
                final boolean bshowInterstitial = m_nInterstitialAddCounter >= INTERSTITIAL_INTERVAL;
                // An interstitial is shown only when the counter has reached 5 and the wrapper has
                // finished loading. Otherwise the press counts toward the next one and the app
                // just minimizes.
                if (bshowInterstitial && m_Interstitial != null && m_Interstitial.isLoaded()) {
                    final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    // After an interstitial is shown, the counter drops by INTERSTITIAL_INTERVAL
                    // while it is at most 12. For example, 7 becomes 2 and 5 becomes 0. Any larger
                    // value is reset to 12, and the next line keeps it from going negative.
                    m_nInterstitialAddCounter = m_nInterstitialAddCounter <= 12 ? m_nInterstitialAddCounter - INTERSTITIAL_INTERVAL : 12;
                    m_nInterstitialAddCounter = m_nInterstitialAddCounter < 0 ? 0 : m_nInterstitialAddCounter;
                    sharedpreferences.edit().putInt("interstitialCounter", m_nInterstitialAddCounter).commit();
                    m_Interstitial.showAndMinimize();
                    // The wrapper is dropped once shown, so initInterstitial can create a fresh
                    // one on the next resume.
                    m_Interstitial = null;
                }
                else {
                    // The counter grows by one per exit and is clamped to 0..12. For example, 12
                    // stays 12. The value is committed right away so it survives the process.
                    m_nInterstitialAddCounter++;
                    m_nInterstitialAddCounter = m_nInterstitialAddCounter <= 12 ? m_nInterstitialAddCounter : 12;
                    m_nInterstitialAddCounter = m_nInterstitialAddCounter < 0 ? 0 : m_nInterstitialAddCounter;
                    final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    sharedpreferences.edit().putInt("interstitialCounter", m_nInterstitialAddCounter).commit();
                    minimize();
                }
            } else {
                out.markFirstBackpress();
                Toast.makeText(ActivityShelf.this.getApplicationContext(), " Press Back again to Exit ", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // browser window back
            if (menubar_view != null) {
                View view_tmp = localViewById(R.id.menu_bar);
                if (view_tmp != null && view_tmp.getVisibility() != View.VISIBLE) {
                    view_tmp.setVisibility(View.VISIBLE);
                    updateFullscreenStatus(false);
                    return;
                }
            }
            prev();
        }
    }

    @Override
    public void change(int which) {
        getViewPager().setCurrentItem(which);
    }


    @Override
    public void next() {
        final int currentPageIdx = getCurrentPageIdx();
        out.next(currentPageIdx);
    }

    @SuppressWarnings("deprecation")
    private void updateFullscreenStatus(boolean bUseFullscreen) {
        final Window window = getWindow();
        int flagFullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int flagForceNotFullscreen = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        if (bUseFullscreen) {
            window.addFlags(flagFullscreen);
            window.clearFlags(flagForceNotFullscreen);
        } else {
            window.addFlags(flagForceNotFullscreen);
            window.clearFlags(flagFullscreen);
        }
        View container = findViewById(R.id.shelf);
        // Falls back to menubar_view when the shelf view is not found through the activity.
        if (container == null) {
            menubar_view.requestLayout();
        } else {
            container.requestLayout();
        }
    }

    private final static String MyPREFERENCES = "globalPrefs";
    private static AsyncTask<Integer, Integer, Integer> workArownd = null;

    private static final void initSyncEngine() {
        if (workArownd != null)
            return;
        workArownd = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                return 1;
            }
            @Override
            protected void onPostExecute(Integer result) {
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onProgressUpdate(Integer... values) {
            }
            @Override
            protected void onCancelled() {
            }
        };
        workArownd.execute(1);
    }


    static ControlerMenubar menubar_wrap = null;
    static View menubar_view = null;
    static private ControlerShelfAbstract.IViewControler out = null;
    static private boolean m_bFinish = false;
    private IControlerView in;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("ActivityLifeCycle", "ActivityShelf onCreate Bundle " + savedInstanceState);
        File defaultRoot = Environment.getExternalStorageDirectory();
        m_bFinish = false;
        // `in` must exist before the builder creates the controller, because newShelfControler
        // receives it.
        initMVC_in_Interfaces();

        ControlBuilderBase builder = ApplicationChmReader.getBuilder();
        out = builder.newShelfControler(in);
        // A recreated activity builds its own menu bar and pager adapter in initAdapters.
        menubar_wrap = null;
        menubar_view = null;
        super.onCreate(savedInstanceState);
        initSyncEngine();

        final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The saved "RootFolder" is used only while it still exists as a directory. Otherwise the
        // external storage root is used.
        if (sharedpreferences.contains("RootFolder")) {
            m_root = new File(sharedpreferences.getString("RootFolder", defaultRoot.getAbsolutePath()));
        } else {
            m_root = defaultRoot;
        }
        if (!m_root.exists() || !m_root.isDirectory())
            m_root = defaultRoot;
        // requestWindowFeature has to run before setContentView. Android rejects window features
        // requested after content is set. Any failure here ends creation with
        // UnsupportedOperationException.
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.activity_shelf);
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnsupportedOperationException(e);
        }
        // Cleared before reloading so a wrapper left over from an earlier instance is not reused.
        m_Interstitial = null;
        initInterstitial(sharedpreferences);
    }

    /**
     * Only acts when no wrapper is held and the counter already qualifies. The overload then reads
     * the persisted counter again.
     */
    private void initInterstitial() {
        if (Build.VERSION.SDK_INT >= 8 && m_Interstitial == null && m_nInterstitialAddCounter >= INTERSTITIAL_INTERVAL) {
            final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            initInterstitial(sharedpreferences);
        }
    }

    /**
     * The wrapper class is loaded by name, so if it cannot be loaded or instantiated the error is
     * only logged. In that case m_Interstitial stays null and the back and exit paths simply skip
     * the interstitial.
     */
    private void initInterstitial(SharedPreferences sharedpreferences) {
        if (Build.VERSION.SDK_INT >= 8) {
            m_nInterstitialAddCounter = sharedpreferences.getInt("interstitialCounter", 0);
            if (m_nInterstitialAddCounter >= INTERSTITIAL_INTERVAL) {
                try {
                    m_Interstitial = (IInterstitialWrap) Class.forName("com.pelnelin.chmshelf.bridge.InterstitialWrap").newInstance();
                    m_Interstitial.init(this);
                    if (m_closeAction == null)
                        m_closeAction = new IntersitialShow();
                    m_closeAction.act = this;
                    if (m_closeActionMin == null)
                        m_closeActionMin = new IntersitialShowMinimize();
                    m_closeActionMin.act = this;
                    m_Interstitial.setRunOnClose(m_closeAction);
                    m_Interstitial.setRunOnMinimize(m_closeActionMin);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getDatabasePath is used only to find the database directory; the "sss" file name is not
     * opened. Every file there is copied into "dbase3" on external storage.
     */
    private File copyDbs() {
        final File databaseDirectory = getDatabasePath("sss").getParentFile();
        final File[] databaseFiles = databaseDirectory.listFiles();

        final File dbaseDir = new File(Environment.getExternalStorageDirectory(), "dbase3");
        dbaseDir.mkdir();

        for (final File filename : databaseFiles) {

            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(filename);
                final File outFile = new File(dbaseDir, filename.getName());

                out = new FileOutputStream(outFile);

                copyFile(in, out);
            } catch (final IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        // NOOP
                    }
                }
            }
        }
        return dbaseDir;
    }

    /**
     * Copies in 1 KB chunks until end of stream. It closes neither stream; the caller owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onFileSelected(File file) {
        //add new file to shelf selection
        final int idx = out.fileSearch(file);
        // fileSearch returns -1 for a file not yet on the shelf. loadFile appends it as the last
        // page, so the last index (count - 1) selects it.
        if (idx == -1) {
            out.loadFile(file);
            final int nSelectIndex = out.getPageAdapter().getCount() - 1;
            // select loaded file
            getViewPager().setCurrentItem(nSelectIndex);
        } else
            change(idx);
    }


    @Override
    public void openDrawer() {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.openDrawer(currentPageIdx);
        }
    }

    @Override
    public boolean prev() {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            if (out.prev(currentPageIdx) == false) {
                // The "first page" toast is shown at most once per second. The second condition
                // also lets it through after the clock has moved backwards.
                final long now = System.currentTimeMillis();
                if (now - m_lastToastForFirstPage > 1000 || m_lastToastForFirstPage > now) {
                    Toast.makeText(getApplicationContext(), "Already at first page", Toast.LENGTH_SHORT).show();
                    m_lastToastForFirstPage = now;
                }
                return false;
            }
        }
        // Returns true on the shelf page, where there is nothing to go back to inside a book.
        return true;
    }

    @Override
    public void refresh() {
        // While the search panel is showing, refresh only closes it. The page is refreshed on the
        // next call.
        if (m_SearchPanel) {
            View vsp;
            if ((vsp = localViewById(R.id.searchPanel)).getVisibility() == View.VISIBLE) {
                searchClose(vsp);
                return;
            }
        }
        int currentPageIdx = getCurrentPageIdx();
        out.refresh(currentPageIdx);
    }

    private MyViewPager getViewPager() {
        return (MyViewPager) findViewById(R.id.fragment_content);
    }

    /**
     * The stub is found only the first time; after inflate it is replaced by its layout and
     * findViewById returns null.
     */
    protected void initAdapters(View rootView) {
        ViewStub vstub = (ViewStub) findViewById(R.id.menu_stub);
        if (vstub != null)
            vstub.inflate();
        if (out != null) {
            // no reason to init multiple times
            if (menubar_wrap == null) {
                menubar_wrap = new ControlerMenubar();
                // rootView may be the shelf view itself or a parent that contains it.
                if (rootView.getId() == R.id.shelf)
                    menubar_view = rootView;
                else
                    menubar_view = rootView.findViewById(R.id.shelf);
                menubar_wrap.onCreateView(menubar_view, this);
                menubar_view.setVisibility(View.VISIBLE);
                MyViewPager viewPager = getViewPager();
                // Listening first lets the tab restored by a recreated pager reach the menu bar.
                viewPager.setOnPageChangeListener(pageChangeListener);
                viewPager.setAdapter(out.getPageAdapter());
                out.initCleanup();
                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progress1);
                if (pb != null)
                    pb.setProgressDrawable(new MyProgressDrawable());
            }
        }
    }

    /**
     * A static forwarder to the controller's own listener. It ignores events while `out` is null.
     */
    private static ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (out != null) {
                ViewPager.OnPageChangeListener listener = out.getPageChangeListener();
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (out != null) {
                ViewPager.OnPageChangeListener listener = out.getPageChangeListener();
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed, even when the menu bar is not created yet.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menubar_wrap != null)
                menubar_wrap.onClick(localViewById(R.id.imageButton_Menu));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            searchText(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown. The menu key is handled in onKeyDown
        // instead.
        return false;
    }

    @Override
    public void onDestroy() {
    	Log.d("ActivityLifeCycle", "ActivityShelf onDestroy");
        super.onDestroy();
        if (m_bFinish) {
            m_bFinish = false;
        }
        // Detach the static close actions so they cannot call into this destroyed activity.
        if(m_closeAction!=null)
            m_closeAction.act = null;
        if(m_closeActionMin!=null)
            m_closeActionMin.act = null;
    }

    @Override
    public void initMVC_in_Interfaces() {
        if (in == null) {
            in = new IControlerView() {
                private boolean m_SpeachPanel = false;

                @Override
                public void setGlobalProgress(int progress_end) {
                    if (menuBarNotifier != null)
                        menuBarNotifier.setProgres(progress_end);
                }

                @Override
                public void finish() {
                    endActivity();
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return getSupportFragmentManager();
                }

                @Override
                public LoaderManager getLoaderManager() {
                    return getSupportLoaderManager();
                }

                @Override
                public void longToast(CharSequence longLocalized) {
                    Toast.makeText(ActivityShelf.this, longLocalized, Toast.LENGTH_LONG).show();
                }

                @Override
                public View getMainView() {
                    return menubar_view;
                }

                @Override
                public void setCurrentPage(int i, boolean smoothScrool) {
                    getViewPager().setCurrentItem(i, smoothScrool);
                }

                @Override
                public int currentPageIdx() {
                    return getViewPager().getCurrentItem();
                }

                @Override
                public void notifySpech(boolean speachPanel, boolean speak, Locale locale, float rate) {
                    if (speak) {
                        m_speachRate = rate;
                        m_locale = locale;
                    }
                    // The TTS stub is inflated at most once; m_SpeachPanel records that it was
                    // done.
                    if (speachPanel && !m_SpeachPanel) {
                        m_SpeachPanel = true;
                        ViewStub ttsStub = ((ViewStub) localViewById(R.id.tts_stub));
                        if (ttsStub != null)
                            ttsStub.inflate();
                    }
                    View v;
                    if ((v = localViewById(R.id.tts_panel)) != null) {
                        v.setVisibility(speachPanel ? View.VISIBLE : View.GONE);
                        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.tts_button);
                        toggle.setChecked(speak);
                        Button langButton = (Button) v.findViewById(R.id.tts_lang);
                        // A null locale shows "Locale: EN" on the language button.
                        if (locale == null)
                            langButton.setText("Locale: EN");
                        else
                            langButton.setText("Language: " + locale.getDisplayName());
                    }
                    m_locale = locale;
                    // Only while speaking is the controller updated. It receives m_rate, the rate
                    // chosen in onChangeRateClicked, not the rate argument.
                    if (speak) {
                        out.updateLanguage(m_locale);
                        out.updateRate(m_rate);
                    }
                }

                @Override
                public void notifyPageChange(int pos) {
                    // A page change refreshes the title and progress, closes any open search, and
                    // asks the controller for that page's speech state.
                    menubar_wrap.setTitle(pos, out.getTitle(pos));
                    menubar_wrap.setProgres(out.getProgress(pos));
                    //close panel search
                    searchClose(menubar_view);
                    out.requestSpechStatus(pos);
                }

                @Override
                public void notifyFind(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                    TextView view = (TextView) localViewById(R.id.tv_searchResults);
                    if(view != null) {
                        // Zero or a negative match count is shown as "No match".
                        if(numberOfMatches <= 0)
                            view.setText("No match");
                        else
                            view.setText("Showing "+activeMatchOrdinal+" of "+numberOfMatches);
                    }

                }

                @Override
                public Locale getLocale() {
                    // Falls back to the device default the first time and keeps that choice.
                    if (m_locale == null) {
                        m_locale = Locale.getDefault();
                    }
                    return m_locale;
                }

                @Override
                public InputStream openInputStream(CharSequence chars) {
                    // Returns null when the content resolver cannot find the URI.
                    InputStream stream = null;
                    try {
                        ContentResolver cre = getContentResolver();
                        Uri tempUri = Uri.parse(chars.toString());
                        stream = cre.openInputStream(tempUri);
                    } catch (FileNotFoundException fe) {
                        fe.printStackTrace();
                    }
                    return stream;
                }

                @Override
                public void notifyProgress(int progress) {
                    menubar_wrap.setProgres(progress);
                }

                @Override
                public Activity getActivity() {
                    return ActivityShelf.this;
                }

                // Writes one absolute path per line to the private "files.txt". Backslash is
                // escaped first so the backslashes added for newline and carriage return are not
                // doubled. For example, "a\nb" with a real newline becomes the two characters "\n"
                // between a and b. A null or empty list leaves the file empty.
                @Override
                public void saveFileList(List<File> fileList) {
                    OutputStreamWriter outputStream = null;
                    BufferedWriter bwriter = null;
                    try {
                        outputStream = new OutputStreamWriter(openFileOutput("files.txt", Activity.MODE_PRIVATE));
                        if (fileList != null && fileList.size() > 0) {
                            bwriter = new BufferedWriter(outputStream);
                            String newPath = fileList.get(0).getAbsolutePath();
                            newPath = newPath.replace("\\", "\\\\");
                            newPath = newPath.replace("\n", "\\n");
                            newPath = newPath.replace("\r", "\\r");
                            bwriter.write(newPath);
                            for (int i = 1; i < fileList.size(); i++) {
                                bwriter.newLine();
                                newPath = fileList.get(i).getAbsolutePath();
                                newPath = newPath.replace("\\", "\\\\");
                                newPath = newPath.replace("\n", "\\n");
                                newPath = newPath.replace("\r", "\\r");
                                bwriter.write(newPath);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (bwriter != null)
                            bwriter.close();
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Returns null when "files.txt" is missing or is a directory. Otherwise it returns
                // a list, which may be empty. Paths that no longer exist or are directories are
                // dropped.
                @Override
                public List<File> loadFileList() {
                    InputStreamReader inputStream = null;
                    BufferedReader breader = null;
                    List<File> fileList = new Vector<File>();
                    try {
                        File f = getFileStreamPath("files.txt");
                        if (f.exists() == false || f.isDirectory())
                            return null;
                        inputStream = new InputStreamReader(openFileInput("files.txt"));
                        breader = new BufferedReader(inputStream);
                        String line = breader.readLine();
                        while (line != null) {
                            // Maps the escape sequences written by saveFileList back to newline,
                            // carriage return and backslash. An escaped backslash is set aside
                            // first, so "\\\\n" gives back "\\n" and not a newline.
                            String newPath = line.replace("\\\\", "\u0000");
                            newPath = newPath.replace("\\r", "\r");
                            newPath = newPath.replace("\\n", "\n");
                            newPath = newPath.replace("\u0000", "\\");
                            File fileChm = new File(newPath);
                            if (fileChm.exists() == true && fileChm.isDirectory() == false) {
                                fileList.add(fileChm);
                            }
                            line = breader.readLine();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (breader != null)
                            breader.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // remove duplicated items
                    // Sort by name
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                    // Remove repeat
                    String lastPath = "";
                    // An entry is removed when its path equals that of its neighbour. Walking
                    // backwards keeps the remaining indices valid while removing.
                    for (int j = fileList.size() - 1; j >= 0; j--) {
                        if (lastPath.equals(fileList.get(j).getAbsolutePath()) == true) {
                            fileList.remove(j);
                        } else {
                            lastPath = fileList.get(j).getAbsolutePath();
                        }
                    }
                    return fileList;
                }

                @Override
                public File getBookRoot() {
                    return m_root;
                }

                @Override
                public void hideSearch() {
                    searchClose(null);
                }

                @Override
                public void hideShare() {
                    if (isSharing()) {
                        pw.dismiss();
                        pw = null;
                    }
                }

				@Override
				public boolean isSharing() {
					return ActivityShelf.this.isSharing();
				}
            };
        }
    }

    @Override
    public void onMenuBarDestroy() {
    }

    /**
     * A non-null pw means the share popup is showing. Every path that dismisses it also sets pw to
     * null.
     */
    public synchronized boolean isSharing() {
        return pw != null;
    }

    @Override
    public void close() {
        final int currentPageIdx = getCurrentPageIdx();
        // Close on the shelf page minimizes the app instead of closing a book.
        if (currentPageIdx != 0) {
            out.close(currentPageIdx);
        } else {
            minimize();
        }
    }


    private int getCurrentPageIdx() {
        return getViewPager().getCurrentItem();
    }

    @Override
    public void setPageChangeCbk(ITitleListener fragmentMenu) {
        menuBarNotifier = fragmentMenu;
        if (menuBarNotifier != null && getViewPager() != null && getViewPager().getAdapter() != null) {
            final int currentPageIdx = getCurrentPageIdx();
            menuBarNotifier.setTitle(currentPageIdx, out.getTitle(currentPageIdx));
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ListAdapter getSpinnerAdapter() {
        return out.getSpinnerAdapter();
    }

    @Override
    public char[] getTitle(int i) {
        return out.getTitleChars(i);
    }

    @Override
    public int getSpinnerMaxWidth() {
        // The spinner may use the bar width minus 1.6 times the left offset of the drop-down
        // title. For example, a width of 720 and an offset of 100 give 560.
        return (int) (menubar_view.getWidth() - 1.6 * menubar_view.findViewById(R.id.tv_drop_down).getLeft());
    }

    @Override
    public void toggleZoomControls() {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.toggleZoomControls(currentPageIdx);
        }
    }

    public void onZoomControls(View view) {
        toggleZoomControls();
    }

	@Override
    public void changeBrightness() {
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        final float initialBrighness = localLayoutParams.screenBrightness;
        AlertDialog.Builder builder = DialogBuilder.doBuildDialog(getActivity());
        if (builder == null) {
            builder = new AlertDialog.Builder(getActivity());
        }
        // 8 is outside the valid brightness range of -1..1, so the first applyBrightness call
        // always writes the value.
        lastBrightnessVal = 8;
        View inflate = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseThemeDark), R.layout.brightness_dialog,
                null);
        initBrightnessDialog(initialBrighness, inflate);
        builder.setView(inflate);
        builder.setIcon(R.drawable.brightness).setTitle("Brightness").setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel restores the brightness the window had before the dialog opened.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
                localLayoutParams.screenBrightness = initialBrighness;
                getWindow().setAttributes(localLayoutParams);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initBrightnessDialog(final float initialBrighness, View inflate) {

        final CheckBox cb = ((CheckBox) inflate.findViewById(R.id.ck_default_brightness));
        final SeekBar sb = ((SeekBar) inflate.findViewById(R.id.sb_brightness));
        // A brightness of 0 or below means the window follows the system setting. The slider is
        // then disabled and the checkbox keeps its layout state. A positive value maps to 0..100,
        // for example 0.45 to 45.
        if (initialBrighness > 0) {
            sb.setProgress((int) (100 * Math.min(1, initialBrighness)));
            sb.setEnabled(true);
            cb.setChecked(false);
        } else
            sb.setEnabled(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                sb.setEnabled(!cb.isChecked());
                applyBrightness(cb.isChecked(), sb.getProgress());
            }
        });
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyBrightness(cb.isChecked(), sb.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                applyBrightness(cb.isChecked(), sb.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyBrightness(cb.isChecked(), progress);
            }
        });
    }

    /**
     * Checked means -1, which hands brightness back to the system. Otherwise slider 0..100 maps to
     * 0.01..1, for example 45 to 0.45. Slider 0 gives 0.01 rather than 0, which would turn the
     * screen off.
     */
    private void applyBrightness(boolean checked, int position) {
        float val;
        if (checked == true)
            val = -1;
        else
            val = Math.max(Math.min(1, position / 100.0f), 0.01f);
        // Changes smaller than 0.01 are skipped so dragging does not reapply the same value on
        // every tick.
        if (!(Math.abs(val - lastBrightnessVal) < 0.01)) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.screenBrightness = val;
            lastBrightnessVal = val;
            getWindow().setAttributes(localLayoutParams);
        }

    }

    /**
     * Maps a requested orientation to its row in changeOrientation's list: 1 Landscape, 2
     * Portrait, and anything else 0 (Auto). It must stay in step with items and orientIds there.
     */
    private int decodeOrientation(int val) {
        if (val == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            return 1;
        else if (val == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            return 2;
        return 0;
    }

    @Override
    public void changeOrientation() {
        int initialiOrientation = getRequestedOrientation();
        AlertDialog.Builder builder = DialogBuilder.doBuildDialog(getActivity());
        if (builder == null) {
            builder = new AlertDialog.Builder(getActivity());
        }
        final String[] items = new String[] { "Auto", "Landscape", "Portrait" };
        // orientIds is indexed by the chosen row, so its order must match items.
        final int[] orientIds = new int[] { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
        builder.setSingleChoiceItems(items, decodeOrientation(initialiOrientation), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setRequestedOrientation(orientIds[which]);
            }
        }).setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void minimize() {
        moveTaskToBack(false);
    }

    public void searchNext(View view) {
        hideKeyboard();
        int currentPageIdx = getCurrentPageIdx();
        out.search(currentPageIdx);
        // The boolean passed on is true only when the clicked button is imageButton2. out.search
        // runs first so the page is in search mode before stepping.
        out.searchNext(currentPageIdx, view.getId() == R.id.imageButton2, SearchBridge.doGetText(localViewById(R.id.search)).toString());
    }

    public void browserNext(View view) {
        next();
    }

    public void browserPrev(View view) {
        prev();
    }

    /// SEARCH
    private void hideKeyboard() {
        View nv = localViewById(R.id.search);
        if (nv != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (nv != null)
                imm.hideSoftInputFromWindow(nv.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing until the search panel has been inflated.
     */
    public void searchClose(final View view) {
        if (m_SearchPanel) {
            hideKeyboard();
            localViewById(R.id.searchPanel).setVisibility(View.GONE);
            int currentPageIdx = getCurrentPageIdx();
            out.searchClose(currentPageIdx);
        }
    }

    public void searchText(View view) {
        initSearch(true);
    }

    /**
     * by_label is true for the search key or button, where a second press closes a visible panel.
     * Text changes pass false, so typing only re-runs the search.
     */
    private void initSearch(boolean by_label) {
        // a freshly inflated panel is never closed by the same toggle
        boolean handleClick = true;
        if (!m_SearchPanel) {
            ViewStub sstub = ((ViewStub) localViewById(R.id.search_stub));
            if (sstub != null)
                sstub.inflate();
            m_SearchPanel = true;
            final View searchEd = localViewById(R.id.search);
            SearchBridge.setEvents(searchEd, new ISearchListener() {
                @Override
                public void OnTextChanged(CharSequence charSequence) {
                    initSearch(false);
                }

                @Override
                public void OnClose() {
                    searchClose(searchEd);
                }

                @Override
                public Context getContext() {
                    return ActivityShelf.this;
                }
            });
            // A panel inflated by this call is always opened, not toggled closed.
            handleClick = false;
        }
        final View vsp = localViewById(R.id.searchPanel);
        if (vsp != null) {
            if (handleClick && by_label && vsp.getVisibility() == View.VISIBLE) {
                searchClose(null);
            } else {
                int currentPageIdx = getCurrentPageIdx();
                ((TextView) localViewById(R.id.tv_searchResults)).setText("");
                vsp.setVisibility(View.VISIBLE);
                final View searchEd = vsp.findViewById(R.id.search);
                if (searchEd != null)
                    searchEd.requestFocus();
                out.search(currentPageIdx);
                final String searchQuery = SearchBridge.doGetText(localViewById(R.id.search)).toString();
                // An empty query only enters search mode and does not look for a match.
                if (searchQuery.length() > 0)
                    out.searchNext(currentPageIdx, true, searchQuery);
            }
        }
    }

    /**
     * Once menubar_view is known, lookups are limited to that view, which may itself be the
     * requested id. Before that, lookups use the whole activity.
     */
    public View localViewById(int id) {
        if (menubar_view == null)
            return findViewById(id);
        if (menubar_view.getId() == id)
            return menubar_view;
        return menubar_view.findViewById(id);
    }


    Locale m_locale;
    float rate;
    protected float m_speachRate;

    public void onclickimageButton_Menu(View source) {
        menubar_wrap.onClick(source);
    }

    public void closeTTSClicked(View view) {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.closeTTSClicked(currentPageIdx);
        }
    }

    /**
     * Removes every page except index 0, which is the shelf itself. It walks from the last index
     * down so the indices still to be removed do not shift.
     */
    public void afterAddShow()
    {
        m_bFinish = true;
        final View cont = findViewById(R.id.shelf);
        if(cont == null)
        {
            m_bFinish = true;
            minimize();
            for (int index = out.getPageAdapter().getCount() - 1; index > 0; index--) {
                out.remove(index);
            }
            return;
        }
        // When the shelf view exists, minimizing and removing pages wait 200 ms instead of running
        // immediately.
        cont.postDelayed(new Runnable() {
            @Override public void run() {
                minimize();
                for (int index = out.getPageAdapter().getCount() - 1; index > 0; index--) {
                    out.remove(index);
                }
            }
        },200);
    }

    @Override
    public void endActivity() {
    	Log.d("ActivityLifeCycle", "ActivityShelf endActivity called");
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!dirPath.endsWith(File.separator))
            dirPath += File.separator;
        dirPath += ".chmshelf";
        // Cleans the ".chmshelf" folder before leaving. Loose files are deleted, and
        // subdirectories are deleted only when their name is far from the current time.
        deleteFilesNotMatching(new File(dirPath));
        m_nInterstitialAddCounter = Math.abs(m_nInterstitialAddCounter);
        boolean bshowInterstitial = m_nInterstitialAddCounter >= INTERSTITIAL_INTERVAL;
        if (bshowInterstitial && m_Interstitial != null && m_Interstitial.isLoaded()) {
            SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            // This is the same counter rule as the back press on the shelf page. At most 12, it is
            // reduced by 5 and floored at 0; above 12, it becomes 12. Here the interstitial closes
            // the activity instead of minimizing it.
            m_nInterstitialAddCounter = m_nInterstitialAddCounter <= 12 ? m_nInterstitialAddCounter - INTERSTITIAL_INTERVAL : 12;
            m_nInterstitialAddCounter = m_nInterstitialAddCounter < 0 ? 0 : m_nInterstitialAddCounter;
            sharedpreferences.edit().putInt("interstitialCounter", m_nInterstitialAddCounter).commit();
            m_Interstitial.showAndClose();
        } else {
            m_nInterstitialAddCounter++;
            m_nInterstitialAddCounter = m_nInterstitialAddCounter <= 12 ? m_nInterstitialAddCounter : 12;
            m_nInterstitialAddCounter = m_nInterstitialAddCounter < 0 ? 0 : m_nInterstitialAddCounter;
            final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            sharedpreferences.edit().putInt("interstitialCounter", m_nInterstitialAddCounter).commit();
            afterAddShow();
        }
    }

    public void onSpeakTextClicked(View view) {
        innerSpeakTextClicked();
    }

    public void onShowLocalesClicked(View view) {
        AlertDialog.Builder b = DialogBuilder.doBuildDialog(getActivity());
        if (b == null) {
            b = new AlertDialog.Builder(getActivity());
        }
        final Locale[] lc = Locale.getAvailableLocales();
        // Locales are listed sorted by display name, ignoring case.
        Arrays.sort(lc, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }
        });
        int default_local = 0;
        CharSequence[] items = new CharSequence[lc.length];
        int default_lang_idx = 0;
        Locale defaultLocale = in.getLocale();
        String defaultLang = in.getLocale().getLanguage();
        for (int i = 0; i < lc.length; i++) {
            Locale locale = lc[i];
            items[i] = locale.getDisplayName();
            if (locale.equals(defaultLocale))
                default_local = i;
            else if (defaultLang != null && defaultLang.equalsIgnoreCase(locale.getLanguage()))
                default_lang_idx = i;
        }
        // default_local stays 0 when no exact match is found. The last locale sharing the current
        // language is then preselected instead.
        if (default_local == 0)
            default_local = default_lang_idx;
        b.setSingleChoiceItems(items, default_local, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                m_locale = lc[which];
                out.updateLanguage(m_locale);
                out.setLanguage(m_locale);
                final int currentPageIdx = getCurrentPageIdx();
                if (currentPageIdx != 0) {
                    out.requestSpechStatus(currentPageIdx);
                }
                dialog.dismiss();
            }

        });
        b.create().show();
    }

    private void innerSpeakTextClicked() {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.speachClicked(currentPageIdx);
        }
    }

    @Override
    public void showTTs() {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.toggleTTSPanel(currentPageIdx);
        }
    }

    public void onResetPosClicked(View view) {
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx != 0) {
            out.resetTTSPOS(currentPageIdx);
        }
    }

    public void onChangeRateClicked(View view) {
        AlertDialog.Builder b = DialogBuilder.doBuildDialog(getActivity());
        if (b == null) {
            b = new AlertDialog.Builder(getActivity());
        }
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.spech_rate, null);
        SeekBar sb = (SeekBar) inflate.findViewById(R.id.rate_tts);
        rate = m_rate;
        final TextView tv_rate = (TextView) inflate.findViewById(R.id.tv_rate);
        // Rate maps to slider steps as (rate - 0.25) / 0.03, clamped to 0..100. For example, 1.0
        // gives 25, and 0..100 covers rates 0.25 to 3.25.
        int currernt_rate = (int) ((rate - 0.25f) / 0.03f);
        if (currernt_rate < 0)
            currernt_rate = 0;
        else if (currernt_rate > 100)
            currernt_rate = 100;
        sb.setProgress(currernt_rate);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rate = 0.25f + progress * 0.03f;
                // Shown rounded to one decimal. For example, progress 26 gives 1.03, shown as
                // "1.0x".
                tv_rate.setText("Selected rate: " + Math.round(rate * 10f) / 10f + "x");
            }
        };
        if (tv_rate != null)
            tv_rate.setText("Current rate: " + Math.round(m_rate * 10f) / 10f + "x");
        sb.setOnSeekBarChangeListener(listener);
        b.setView(inflate);
        b.setTitle("Select spech rate");
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new rate is kept even on the shelf page; it is pushed to the controller only
                // on a book page.
                m_rate = rate;
                final int currentPageIdx = getCurrentPageIdx();
                if (currentPageIdx != 0) {
                    out.setRate(currentPageIdx, m_rate);
                    out.requestSpechStatus(currentPageIdx);
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setNeutralButton("Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Default" always resets the rate to 1.0 regardless of the slider.
                m_rate = 1.0f;
                final int currentPageIdx = getCurrentPageIdx();
                if (currentPageIdx != 0) {
                    out.setRate(currentPageIdx, m_rate);
                    out.requestSpechStatus(currentPageIdx);
                }
            }
        });
        b.create().show();
    }

    @Override
    public TextPaint getTextPaint() {
        if (menubar_view != null) {
            View tv = menubar_view.findViewById(R.id.tv_drop_down);
            if (tv != null) {
                if (tv instanceof TextView) {
                    return ((TextView) tv).getPaint();
                }
            }
        }
        return null;
    }

    /**
     * This static root is shared by all instances. onCreate reloads it from preferences and
     * selectFolder updates it.
     */
    private static File m_root = null;

    @Override
    public void selectFolder() {
        AlertDialog.Builder builder = DialogBuilder.doBuildDialog(getActivity());
        if (builder == null) {
            builder = new AlertDialog.Builder(getActivity());
        }
        final View inflate = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseThemeDark), R.layout.browse_for_folder, null);
        File inittialDir = m_root;
        final Vector<File> files = new Vector<File>();
        // The result codes from getFileList are "" for success, "*" for a missing path, "#" for a
        // non-folder, or an error message.
        final StringBuilder last_error = new StringBuilder(getFileList(inittialDir.getAbsolutePath(), files));
        final StringBuilder chosen_path = new StringBuilder();

        final View folderPath = inflate.findViewById(R.id.edSelectedFolder);
        // browse view
        final AdapterBrowseFilesFolder ad = new AdapterBrowseFilesFolder(this, files);
        final View folderView = inflate.findViewById(R.id.lvBrowseFilesFolders);
        ((ListView) folderView).setAdapter(ad);
        ((ListView) folderView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // select folder
                if (files.get(position).isDirectory()) {
                    last_error.setLength(0);
                    try {
                        String absolutePath = files.get(position).getAbsoluteFile().getCanonicalPath();
                        last_error.append(getFileList(absolutePath, files));
                        if (last_error.length() == 0) {
                            ad.notifyDataSetChanged();
                            ((EditText) folderPath).setText(absolutePath);
                        } else if (last_error.length() == 1 && last_error.charAt(0) == '*') {
                            Toast.makeText(ActivityShelf.this, "No such folder", Toast.LENGTH_SHORT).show();
                        } else if (last_error.length() == 1 && last_error.charAt(0) == '#') {
                            Toast.makeText(ActivityShelf.this, "Not a folder", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(ActivityShelf.this, last_error.toString(), Toast.LENGTH_SHORT).show();
                    } catch (IOException e1) {
                        Toast.makeText(ActivityShelf.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        ((EditText) folderPath).setText(inittialDir.getAbsolutePath());
        ((EditText) folderPath).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String absolutePath = s.toString();
                last_error.setLength(0);
                last_error.append(getFileList(absolutePath, files));
                // While typing, partial paths that are missing or are not folders are silent. Only
                // other errors show a toast.
                if (last_error.length() == 0) {
                    ad.notifyDataSetChanged();
                } else if (last_error.length() > 1 || (last_error.charAt(0) != '*' && last_error.charAt(0) != '#')) {
                    Toast.makeText(ActivityShelf.this, last_error.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setView(inflate);
        builder.setIcon(R.drawable.folder_ico).setTitle("Select chm directory").setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // replaces the default handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The canonical path resolves "..", so choosing the parent entry yields a real
                    // folder path.
                    String absolutePath = new File(((EditText) folderPath).getText().toString()).getAbsoluteFile().getCanonicalPath();
                    last_error.setLength(0);
                    last_error.append(getFileList(absolutePath, files));
                    if (last_error.length() == 0) {
                        files.clear();
                        ad.notifyDataSetChanged();
                        chosen_path.append(absolutePath);
                        // save this root selection
                        final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                        sharedpreferences.edit().putString("RootFolder", absolutePath).commit();
                        m_root = new File(absolutePath);
                        dialog.dismiss();
                        refresh();
                    } else if (last_error.length() == 1 && last_error.charAt(0) == '*') {
                        Toast.makeText(ActivityShelf.this, "No such folder", Toast.LENGTH_SHORT).show();
                    } else if (last_error.length() == 1 && last_error.charAt(0) == '#') {
                        Toast.makeText(ActivityShelf.this, "Not a folder", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(ActivityShelf.this, last_error.toString(), Toast.LENGTH_SHORT).show();
                } catch (IOException e1) {
                    Toast.makeText(ActivityShelf.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void goFullScreen() {
        if (menubar_view != null) {
            View view_tmp = localViewById(R.id.menu_bar);
            if (view_tmp != null) {
                view_tmp.setVisibility(View.GONE);
                updateFullscreenStatus(true);
            }
        }
    }

    /**
     * Fills files with the content of path; returns "" on success, "*" if it does not exist,
     * "#" if it is not a folder, or an error message.
     */
    private String getFileList(final String path, Vector<File> files) {
        File root = new File(path);
        try {
            // Canonicalising first makes the ".." entry and relative input resolve to a real
            // folder.
            root = root.getAbsoluteFile().getCanonicalFile();
        } catch (IOException e) {
            return e.getMessage();
        }
        if (!root.exists()) {
            return "*";
        }
        if (!root.isDirectory()) {
            return "#";
        }
        final File[] listFiles = root.listFiles();
        if (listFiles != null) {
            try {
                // Folders are listed before files, and each group is sorted by name ignoring case.
                Arrays.sort(listFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        if (lhs.isDirectory() == rhs.isDirectory())
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        return lhs.isDirectory() ? -1 : rhs.isDirectory() ? 1 : 0;
                    }
                });
            } catch (Exception e) {
                return e.getMessage();
            }
            // files is cleared only on success, so on any error the previous listing stays in
            // place.
            files.clear();
            // The first entry always points to the parent folder.
            files.add(new File(root, ".."));
            for (int i = 0; i < listFiles.length; i++) {
                files.add(listFiles[i]);
            }
            return "";
        }
        // Reached when listFiles returns null for an existing directory.
        return "Can not read folder " + root.getName();
    }

    @Override
    public void shareDialog() {
        if (isSharing()) {
            pw.dismiss();
            pw = null;
        }
        if (pwdismiss == null) {
            // Dismissing the popup by any route also cancels a running countdown.
            pwdismiss = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    pw = null;
                    if (cdtimer != null) {
                        cdtimer.cancel();
                        cdtimer = null;
                    }
                }
            };
        }
        final int currentPageIdx = getCurrentPageIdx();
        // Sharing is only possible on a book page, never on the shelf at index 0.
        if (currentPageIdx > 0) {
            out.startShare(currentPageIdx);
            pw = new PopupWindow(this);
            LayoutInflater inflater = ActivityShelf.this.getActivity().getLayoutInflater();
            View contentView;
            if (JSObject.isImageShareOnly()) {
                contentView = inflater.inflate(R.layout.panel_layout_share_img, null);
                final View cv = contentView;
                // In image-only mode the popup closes itself after 15 s, counting down in 1 s
                // ticks. The shown value never drops below 1, so the last tick reads "1s" rather
                // than "0s". For example, 14500 ms remaining shows "14s".
                cdtimer = new CountDownTimer(15000, 1000) {
                    TextView v;

                    {
                        v = (TextView) cv.findViewById(R.id.share_elapsed_time);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        v.setText(new StringBuilder().append(Math.max(millisUntilFinished / 1000, 1)).append("s").toString());
                    }

                    @Override
                    public void onFinish() {
                        if (isSharing()) {
                            pw.dismiss();
                            pw = null;
                            cdtimer = null;
                        }
                    }
                };
            } else {
                contentView = inflater.inflate(R.layout.panel_layout_share, null);
            }

            final Drawable drawable = getResources().getDrawable(R.drawable.menubar_shared);
            pw.setOnDismissListener(pwdismiss);
            pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            pw.setBackgroundDrawable(drawable);
            pw.setAnimationStyle(R.style.AnimationPopup);
            pw.setContentView(contentView);
            pw.setOutsideTouchable(false);
            final View shelfView = findViewById(R.id.shelf);
            // The show action is created once per activity and posted 100 ms later. The countdown
            // starts only when the popup is actually shown under the drop-down title.
            if (actionShowSharePopup == null) {
                actionShowSharePopup = new Runnable() {
                    public void run() {
                        if (pw != null) {
                            final View menuDropDown = findViewById(R.id.tv_drop_down);
                            if (cdtimer != null) {
                                cdtimer.start();
                            }
                            if (menuDropDown != null)
                                pw.showAsDropDown(menuDropDown, 20, 20);
                        }
                    }
                };
            }
            shelfView.postDelayed(actionShowSharePopup, 100);
        }
    }

    private Runnable actionShowSharePopup = null;

    public void shareClicked(View view) {
        //we are sharing so share now
        final int currentPageIdx = getCurrentPageIdx();
        if (currentPageIdx > 0) {
            out.shareNow(currentPageIdx);
        }
    }

    private static DialogInterface.OnClickListener dismissHelpListener = null;
    private static StringBuilder msgHelp = null;

    public void helpShareClicked(View view) {
        AlertDialog.Builder builder = DialogBuilder.doBuildDialog(getActivity());
        if (builder == null) {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setIcon(android.R.drawable.ic_menu_help);
        builder.setTitle("Share help");
        // The help text is built once per process. The share mode at the first call decides which
        // text is used after that.
        if (msgHelp == null) {
            msgHelp = new StringBuilder();
            if (JSObject.isImageShareOnly()) {
                msgHelp.append("- tap on the image you want to share before timer expires");
                msgHelp.append("\n- to share another image choose \"Share image\" again.");
            } else {
                msgHelp.append("- select text");
                // The extra "tap the text" step is added only on API level 10.
                if (Build.VERSION.SDK_INT == 10)
                    msgHelp.append(" then tap the text");
                msgHelp.append(" and click share\n- double tap on image\n- click close when done\nNote: you can share only text or image. To share another text or image choose \"Start sharing\" again.");
            }
        }
        builder.setMessage(msgHelp);
        if (dismissHelpListener == null) {
            dismissHelpListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        builder.setPositiveButton("OK", dismissHelpListener);
        builder.show();
    }

    public void closeShareClicked(View view) {
        if (isSharing()) {
            pw.dismiss();
            pw = null;
        }
    }

    /**
     * Deletes depth first: children are removed before their parent because File.delete does not
     * remove a non-empty directory. Failures are ignored.
     */
    public static void deleteFiles(File dir) {
        try {
            File lst[] = dir.listFiles();
            if (lst != null) {
                for (int i = 0; i < lst.length; i++) {
                    if (lst[i].isDirectory())
                        deleteFiles(lst[i]);
                    lst[i].delete();
                }
            }
            dir.delete();
        } catch (Exception e) {

        }
    }

    /**
     * The directory name is read as a millisecond timestamp. The directory counts as old when it
     * differs from now by more than 48 hours (1000*60*60*48 = 172,800,000 ms), in either
     * direction.
     */
    private static boolean isDirOld(long now, File f) {
        long fileTime;
        try {
            fileTime = Long.parseLong(f.getName());
        } catch (NumberFormatException err) {
            fileTime = 0;
        }
        return Math.abs(fileTime - now) > 1000 * 60 * 60 * 48;// older than 2 days
    }

    /**
     * Only files at the top level are deleted unconditionally. Subdirectories go through
     * isDirOld, where a name that is not a number counts as old. Any other exception ends the
     * sweep silently.
     */
    private static void deleteFilesNotMatching(File dir) {
        try {
            long now = System.currentTimeMillis();
            File lst[] = dir.listFiles();
            if (lst != null) {
                for (int i = 0; i < lst.length; i++) {
                    if (lst[i].isDirectory()) {
                        if (isDirOld(now, lst[i]))
                            deleteFiles(lst[i]);
                    } else
                        lst[i].delete();
                }
            }
        } catch (Exception e) {

        }
    }
}
