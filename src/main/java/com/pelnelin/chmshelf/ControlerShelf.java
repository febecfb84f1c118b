/*
 * Connects the shelf view to its tab model through three anonymous interface objects that
 * initMVC_in_Interfaces builds: inModel for the model, inView for the view and inPageControler for
 * per-page controllers. Most view requests carry a tab index and are passed on to the page
 * controller that outModel returns for that index. Tab-list changes run under ModelPage.lock and
 * then make the pager adapter rebuild its fragments. Page controllers call back through
 * inPageControler for streams, progress, search results, speech and sharing. Speech uses one
 * lazily created TextToSpeech engine held in tts, and sharing copies a stream to external storage
 * before opening a chooser.
 */
package com.pelnelin.chmshelf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ListAdapter;

import com.pelnelin.chmshelf.bridge.Cleanup;
import com.pelnelin.chmshelf.bridge.TTSCompletion;
import com.pelnelin.chmshelf.chm.CleanupTask;
import com.pelnelin.chmshelf.notifications.ControlerPageAbstract;
import com.pelnelin.chmshelf.notifications.ControlerShelfAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ModelShelfAbstract;
import com.pelnelin.chmshelf.notifications.ViewShelfAbstract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ControlerShelf extends ControlerShelfAbstract {

	/**
	 * Created lazily by getPageAdapter and dropped in onDestroy; while it is null,
	 * notifyTabListChange does nothing.
	 */
	private MyFragmentPageAdapter pageAdapter;
	private ViewPager.SimpleOnPageChangeListener pageChangeListener;
	/**
	 * Time in milliseconds of the last markFirstBackpress call; it stays 0 until that call, so
	 * before any back press isSecondBackPress returns false.
	 */
	private long firstBackPress;
	/**
	 * Static, so the first initCleanup call from any instance schedules the cleanup, and later
	 * calls, even from new controllers, find it set and do nothing.
	 */
	private static Handler mHandler = null;
	Runnable mStatusChecker = null;

	public ControlerShelf(ViewShelfAbstract.IControlerView inView, ModelShelfAbstract.IControlerModel inModel) {
		super(inView, inModel);
		firstBackPress = 0;
	}

	/**
	 * Because the adapter's getItemPosition returns POSITION_NONE, this makes the pager drop and
	 * recreate every page fragment, not only the changed ones.
	 */
	private void notifyTabListChange() {
		if (pageAdapter != null) {
			pageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initMVC_in_Interfaces() {
		// A non-null inView means the interfaces already exist; returning keeps the current
		// objects and the state their callbacks rely on.
		if (inView != null)
			return;
		inModel = new IModelControler() {
			@Override
			public IPageShelfControler getPageShelfControler() {
				return inPageControler;
			}
		};
		inView = new IViewControler() {

			@Override
			public MyFragmentPageAdapter getPageAdapter() {
				// Page 0 must be a browse page: if the adapter is empty or page 0 is some other
				// kind, the model adds a browse page and onPageSelected(0) is fired so the model
				// and view treat it as the current page.
				if (pageAdapter == null) {
					pageAdapter = new MyFragmentPageAdapter(outView
							.getFragmentManager());
				}
				{
					boolean missingBrowse = true;
					if (pageAdapter.getCount() != 0
							&& outModel.getPageInformation(0) instanceof ModelPageBrowseAbstract) {
						missingBrowse = false;
					}
					if (missingBrowse) {
						outModel.addBrowse();
						getPageChangeListener().onPageSelected(0);
					}
				}
				return pageAdapter;
			}

			@Override
			public void loadFile(File file) {
				// The append and the adapter refresh happen under the shared ModelPage.lock, so
				// other code holding that lock never sees the tab list changed but the pager not
				// yet told.
				synchronized (ModelPage.lock) {
					outModel.append(file, outView.getLoaderManager(),
							inPageControler);
					notifyTabListChange();
				}
			}

			@Override
			public boolean onMenuItemSelected(int itemId) {
				return false;
			}

			@Override
			public void onDestroy() {
				// outView is cleared first; every callback that checks outView != null then stops
				// touching the destroyed view.
				outView = null;
				pageAdapter = null;
				outModel.onDestroy();
			}

			@Override
			public void remove(int position) {
				synchronized (ModelPage.lock) {
					outModel.remove(position);
					notifyTabListChange();
				}
			}

			@Override
			public void close(int currentPageIdx) {
				// The view moves to the previous tab before the tab is removed: closing tab 3
				// selects tab 2, and closing tab 0 stays on 0.
				synchronized (ModelPage.lock) {
					if (outView!= null)
						outView.setCurrentPage(currentPageIdx > 0 ? currentPageIdx - 1 : 0,
							true);
					outModel.remove(currentPageIdx);
					notifyTabListChange();
				}
			}

			@Override
			public CharSequence getTitle(int currentPageIdx) {
				CharSequence ret = outModel.getPageInformation(currentPageIdx)
						.getTitle();
				return ret;
			}

			@Override
			public void openDrawer(int currentPageIdx) {
				ControlerPageAbstract cpa = outModel
						.getPageControler(currentPageIdx);
				cpa.openDrawer();

			}

			@Override
			public void refresh(int currentPageIdx) {
				ControlerPageAbstract cpa = outModel
						.getPageControler(currentPageIdx);
				cpa.refresh();

			}

			@Override
			public boolean prev(int currentPageIdx) {
				ControlerPageAbstract cpa = outModel
						.getPageControler(currentPageIdx);
				return cpa.prev();
			}

			@Override
			public void next(int currentPageIdx) {
				ControlerPageAbstract cpa = outModel
						.getPageControler(currentPageIdx);
				cpa.next();

			}

			@Override
			public boolean isSecondBackPress() {
				// True only within 3000 ms of the marked press: marked at 10000, a press at 12500
				// gives 2500 and returns true, while a press at 13000 gives 3000 and returns
				// false.
				long now = System.currentTimeMillis();
				return now - firstBackPress < 3000L;
			}

			@Override
			public void markFirstBackpress() {
				firstBackPress = System.currentTimeMillis();
			}

			@Override
			public ViewPager.OnPageChangeListener getPageChangeListener() {
				if (pageChangeListener == null) {
					// One listener is cached and reused; a selection updates the model's current
					// page first and then tells the view, if one is attached.
					pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							super.onPageSelected(position);
							outModel.notifyCurrentPage(position);
							if (outView != null)
								outView.notifyPageChange(position);
						}

					};
				}
				return pageChangeListener;
			}

			@Override
			public ListAdapter getSpinnerAdapter() {
				// A new adapter is built on each call, so it reflects the tabs as they are at that
				// moment.
				return new PopupTabsAdapter(ControlerShelf.this);
			}

			@Override
			public char[] getTitleChars(int currentPageIdx) {
				char[] ret = outModel.getPageControler(currentPageIdx)
						.getTitleChars();
				return ret;
			}

			@Override
			public void toggleZoomControls(int currentPageIdx) {
				outModel.getPageControler(currentPageIdx).toggleZoomControls();

			}

			@Override
			public void initCleanup() 
			{
                // The runnable captures the app's files directory once, when it is created, and
                // gives CleanupTask both the handler and itself along with that directory.
                if (mHandler==null){
                    mHandler = new Handler();
                    mStatusChecker = new Runnable() {
                        private final File m_filesDir = ApplicationChmReader.singleton.getFilesDir();
                        @Override 
                        public void run() 
                        {
                            CleanupTask runCleanup = new CleanupTask(mHandler,this);  
                            Cleanup.createInstance().doCleanup(runCleanup, m_filesDir);
                        }
                    };
                    // 11 minutes
                    mHandler.postDelayed(mStatusChecker, CleanupTask.DELAY_MILLIS);
                }
			}

			@Override
			public int getProgress(int idx) {
				return outModel.getPageControler(idx).getProgress();
			}


			@Override
			public int fileSearch(File file) {
			    // Returns the index of the first CHM tab whose file equals the argument, skipping
			    // other page kinds such as the browse page, and returns -1 when there are no tabs
			    // or no match.
			    List<ModelPage> tabs = outModel.getTabs();
			    if (tabs==null || tabs.size() < 1) 
			        return -1;
				for (int i=0;i<tabs.size();i++){
				    if (tabs.get(i)  instanceof ModelPageCHM
				            &&((ModelPageCHM)tabs.get(i)).getFile().equals(file))
			            return i;
				}
				return -1;
			}

			@Override
			public void search(int idx) {
			    //Nothing
			}

			@Override
			public void searchNext(int idx, boolean forward, final String text) {
				outModel.getPageControler(idx).searchNext(forward, text);
			}

            @Override
            public void searchClose(int idx) {
                outModel.getPageControler(idx).searchClose();                
            }

			@Override
			public void clear() {
				// Closes tabs from the last one down to index 1, keeping the browse page at 0.
				// Working downward means each removal leaves the lower indices unchanged: with 4
				// tabs it calls close(3), close(2) and then close(1).
				for (int i=outModel.getTabs().size()-1;i>0;i--){
					close(i);
				}
				notifyTabListChange();
			}

			@Override
			public void speachClicked(int idx) {
				outModel.getPageControler(idx).speachClicked();
			}

			@Override
			public void updateLanguage(Locale loc) {
				// Current speech is stopped before the language changes; with no engine yet
				// nothing happens, and the new engine takes the view's locale when it initialises.
				if (tts != null) {
					tts.stop();
					tts.setLanguage(loc);
				}
			}

			@Override
			public void requestSpechStatus(int idx) {
				outModel.getPageControler(idx).requestSpechStatus();
			}

			@Override
			public void toggleTTSPanel(int currentPageIdx) {
				outModel.getPageControler(currentPageIdx).toggleTTSPanel();
			}

			@Override
			public void setLanguage(Locale locale) {
				if (outView == null)
					return;
				int idx = outView.currentPageIdx();
				// Index 0 is the browse page, so it gets no language, and nothing happens there.
				if (idx!=0){
					outModel.getPageControler(idx).setLanguage(locale);
					requestSpechStatus(idx);
				}
			}

			@Override
			public void resetTTSPOS(int currentPageIdx) {
				if (currentPageIdx!=0){
					outModel.getPageControler(currentPageIdx).resetTTSPOS();
				}
				
			}

			@Override
			public void setRate(int currentPageIdx, float rate) {
				if (currentPageIdx != 0){
					outModel.getPageControler(currentPageIdx).setRate(rate);
				}
			}

			@Override
			public void updateRate(float rate) {
				if (tts != null) {
					tts.stop();
					tts.setSpeechRate(rate);
				}
			}

			@Override
			public void onPause() {
				// Shutting down frees the engine; resetting tts to null makes the next SpeakAction
				// run build a new one.
				if (tts != null) {
					tts.stop();
					tts.shutdown();
					tts = null;
				}
			}

			@Override
			public void startShare(int idx) {
				if (idx!=0){
					outModel.getPageControler(idx).startShare();
				}
			}

			@Override
			public void shareNow(int idx) {
				if (idx!=0){
					outModel.getPageControler(idx).shareNow();
				}

			}

			@Override
			public void closeTTSClicked(int currentPageIdx) {
				if (outModel != null){
					ControlerPageAbstract cp = outModel.getPageControler(currentPageIdx);
					if (cp != null){
						cp.closeSpeachClicked();
					}
				}
				
			}
		};
		inPageControler = new IPageShelfControler() {

			@Override
			public InputStream openInputStream(CharSequence key) {
				// Once the view is detached, page controllers get null in place of a stream.
				if (outView == null)
					return null;
				return outView.openInputStream(key);
			}

			@Override
			public void notifyProgress(int progress) {
				if (outView != null) {
					outView.setGlobalProgress(progress);
				}
			}

			@Override
			public void notifyFind(int activeMatch, int numberOfMatches,
					boolean isDoneCounting) {
				if (outView != null) {
					outView.notifyFind(activeMatch, numberOfMatches,
							isDoneCounting);
				}

			}

			@Override
			public void hideSearch() {
				if (outView != null) {
					outView.hideSearch();
				}
			}

			@Override
			public void speak(CharSequence txt) {
				// All speech requests share one SpeakAction; a second call before the posted run
				// executes replaces the text, so only the latest text is spoken.
				if (outView != null) {
					speak_Action.setTxt(txt);
					outView.getMainView().post(speak_Action);
				}
			}

			@Override
			public void stopSpeach() {
				if (tts != null) {
					tts.stop();
				}
			}

			@Override
			public void notifySpech(boolean ttsVisible, boolean spechPlay,
					Locale locale, float rate) {
				if (outView != null) {
					outView.notifySpech(ttsVisible, spechPlay, locale, rate);
				}

			}

			@Override
			public void saveFileList(List<File> books) {
				if (outView != null) {
					outView.saveFileList(books);
				}
			}

			@Override
			public List<File> tryReadBooks() {
				if (outView == null)
					return null;
				return outView.loadFileList();
			}

			@Override
			public File getBookRoot() {
				if (outView == null)
					return null;
				return outView.getBookRoot();
			}

			@Override
			public void hideShare() {
				if (outView != null) {
					outView.hideShare();
				}
			}

			@Override
			public boolean share(final String defaultValue) {
				// Returns true as soon as the copy-and-send job is posted, not when it succeeds; a
				// failed copy just returns from the runnable without sharing.
				if (outView != null && outView.isSharing()) {
					outView.getMainView().post(new Runnable() {
						
						@Override
						public void run() {
							outView.hideShare();
                            InputStream is = null;
                            BufferedInputStream bis = null;
                            BufferedOutputStream bos = null;
							Uri uri = Uri.parse(defaultValue);
							String path = Environment.getExternalStorageDirectory().getAbsolutePath();
							if (!path.endsWith(File.separator))
								path += File.separator;
							// Rounds the current time down to a whole minute, e.g. 125000 ms
							// becomes 120000, so shares in the same minute use the same directory.
							long time = 60000 * (System.currentTimeMillis()/60000);
							path += ".chmshelf/"+time;
							File shareDir = new File(path + "/sharecache");
							path += "/sharecache" + uri.getPath();
							File file = new File(path);
							// The uri path is appended as it stands; a path whose canonical form
							// escapes sharecache, such as one with ".." segments, is dropped
							// without sharing.
							if (!isWithin(shareDir, file)) {
								return;
							}
							file.getParentFile().mkdirs();
							try {
								
								is = outView.openInputStream(defaultValue);
								bis = new BufferedInputStream(is);
								bos = new BufferedOutputStream(new FileOutputStream(file));
								// One static 1024-byte buffer is allocated on first use and reused
								// by later shares; the copy runs on the main view's thread via
								// post.
								byte[] buf = ControlerShelf.buf;
								if (buf == null){
									ControlerShelf.buf = buf = new byte[1024];
								}
								int len = 0;
								while ((len=bis.read(buf)) >=0){
									bos.write(buf, 0, len);
								}
							} catch (Exception e1) {
								// copy failed: nothing is shared
								return;
							} finally {
								// Closing the buffered stream also closes the stream it wraps, so
								// the raw stream is closed directly only when the wrapper was
								// never created.
								if (bis != null){
									try {
										bis.close();
									} catch (IOException e) {
											e.printStackTrace();
									}
								}else if (is != null){
									try {
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (bos != null){
									try {
										bos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							final Activity a = outView.getActivity();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							String fileUri = file.getAbsolutePath();
							// The absolute path is turned into a file: URI for EXTRA_STREAM.
							if (!fileUri.startsWith("file://")){
								fileUri = "file://"+fileUri;
							}
							Uri value =  Uri.parse(fileUri);
							intent.putExtra(
					                Intent.EXTRA_STREAM,
					                value);
					        intent.setType("image/*");
					        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					        // Read permission on the file URI is granted to the package of each
					        // activity that can handle the send intent, in addition to the flag on
					        // the intent.
					        List<ResolveInfo> resInfoList =
					                a.getPackageManager()
					                        .queryIntentActivities(intent,       PackageManager.MATCH_DEFAULT_ONLY);

					        for (ResolveInfo resolveInfo : resInfoList) {
					            String packageName = resolveInfo.activityInfo.packageName;
					            Log.i("URIPERM", "Grant uri permissions for "+packageName);
					            a.grantUriPermission(packageName, value, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					        }

					        Intent final_intent = Intent.createChooser(intent, "Send image to..");
					        a.startActivity(final_intent);
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean isSharing() {
				return outView != null && outView.isSharing();
			}

			@Override
			public void notifyPageChanged(int idx) {
				ControlerShelf.this.notifyTabListChange();				
			}
		};
	}

	private static byte[] buf = null;

	/**
	 * Canonical paths resolve "." and ".." segments before the prefix test. The added separator
	 * stops a sibling such as "sharecache2" from matching the prefix of "sharecache"; if the paths
	 * cannot be resolved, the result is false.
	 */
	private static boolean isWithin(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Null until the first speak request, and reset to null by onPause.
	 */
	TextToSpeech tts = null;
	SpeakAction speak_Action = new SpeakAction();

	private ISpeakComplete inSpeak;
	
	TTSCompletion ttsEvt;
	
	/**
	 * Its first run, with no engine, starts one; when init succeeds, inPageControler.speak is
	 * called again after 100 ms and reposts this action, which then takes the else branch and
	 * speaks.
	 */
	private final class SpeakAction implements Runnable {
		private CharSequence txt = "";
		HashMap<String, String> hashAudio = null;
		public void setTxt(CharSequence txt) {
			this.txt = txt;
		}

		@Override
		public void run() {
			if (tts == null) {
					// Copies the text now, so the delayed speak after init uses this text even if
					// setTxt is called again in the meantime.
					final CharSequence text = txt;
					// Built once and reused by later engines. Completion callbacks may arrive off
					// the main thread, so they post to the main looper, where the current tab's
					// controller is asked to speak its next part.
					if (inSpeak==null){
						
						inSpeak = new ISpeakComplete(){

							Runnable m_runOnComplete = new Runnable(){
									public void run() {
										if (outView!=null){
											outModel.getPageControler(outView.currentPageIdx()).speakNext();
										}
									}
								};
							
							@Override
							public void onUtteranceCompleted(String uttId) {
								new Handler(Looper.getMainLooper()).post(m_runOnComplete);								
							}

                            @Override
                            public TextToSpeech getTTS() {
                                return tts;
                            }};
								
					}
					tts = new TextToSpeech(outView.getActivity(),
							new TextToSpeech.OnInitListener() {
								@Override
								public void onInit(int status) {
									
									// Any status other than ERROR counts as success; the
									// completion bridge is created with the shared inSpeak on each
									// successful init.
									if (status != TextToSpeech.ERROR) {
										
                                  	    if (outView != null)
                                  	        tts.setLanguage(outView.getLocale());
                                  	    // Each engine that initialises gets the completion bridge.
                                  	    ttsEvt  = TTSCompletion.createInstance(inSpeak);
                                  	    if (outView != null){
                                            outView.getMainView().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    inPageControler.speak(text);
                                                }
                                            },100);
                                        }
										
									} else if (outView != null) {
										outView.longToast("TTS Initialization ERROR");
									}
								}
							});
					
			} else {
				// Built once; without an utterance id the engine reports no completion for the
				// utterance, so onUtteranceCompleted would never trigger speakNext.
				if (hashAudio == null) {
					hashAudio = new HashMap<String, String>();
					hashAudio.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "english");
				}
				// QUEUE_FLUSH drops anything still queued, so each call replaces current speech
				// instead of adding to it.
				if (tts.speak(txt.toString(), TextToSpeech.QUEUE_FLUSH, hashAudio) == TextToSpeech.ERROR) {
                    outView.longToast("Speach text error");
                }
			}
		}
	}
	

	/**
	 * Backs the pager with one fragment per model page; its count is read from the model on every
	 * call.
	 */
	public class MyFragmentPageAdapter extends FragmentStatePagerAdapter {

		public MyFragmentPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return outModel.getPageCount();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every object makes each notifyDataSetChanged rebuild all
			// fragments, so removed or reordered tabs never keep a stale fragment.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// The page's key is passed in the fragment arguments under "controler", which lets a
			// recreated fragment find its page again.
			ModelPage current = outModel.getPageInformation(position);
			Fragment ret = current.newFragment();
			Bundle b = new Bundle();
			int key = current.getKey();
			b.putInt("controler", key);
			ret.setArguments(b);
			return ret;
		}
	}
}
