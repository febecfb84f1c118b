/*
 * Holds the state of one opened CHM file and fetches its data through cursor loaders that query
 * the app's content provider, passing the results on to the controller's out interface. loadFile
 * keeps the LoaderManager, builds the IControlerModel that the controller calls back into, then
 * refresh starts the next loader or replays results already held. Loaders are created in order:
 * the CHM record, then the system record, then the table of contents. parseCursor turns a TOC
 * cursor into a parent path and a selected position. getLocale derives a speech locale from the
 * sitemap encoding and LCID.
 */
package com.pelnelin.chmshelf;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;

import com.pelnelin.chmshelf.contentprovider.DB_SETTINGS;
import com.pelnelin.chmshelf.notifications.ControlerPageAbstract;
import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageCHMAbstract;
import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

public class ModelPageCHM extends ModelPage implements ModelPageCHMAbstract {
	
	/**
	 * Shared by every page and starting at 1, so loader ids never clash. The loader id fields use
	 * -1 to mean that a loader has not been created yet.
	 */
	private static int listId = 1;
	
	public static synchronized int newListLoaderId() {
		return listId++;
	}

	/**
	 * Built on first use by getBaseUrl and then reused.
	 */
	StringBuilder baseUrl;
	protected boolean m_bIsSpeach;
	private CharSequence mIndexPage; 
	boolean m_bSitemapParseDone;
	
	CharSequence chm_file_id;
	public CharSequence index_file;
	public StringBuilder title_chm;
	public StringBuilder toc_file;
	private ControlerPageCHMAbstract controler;
	Cursor mLastCursor;
	protected int mSearchFound;
	
	private CharSequence last_page = "";
	
	/**
	 * Ids of TOC rows that are followed by a deeper row, in cursor order. parseCursor rebuilds it,
	 * and isParrent and parseParrentTocItemId read it.
	 */
	Vector<Long> path = new Vector<Long>();
	int minLevel = 0;  
	final LoaderEvents loaderEvents = new LoaderEvents(this);
	private long m_idSubtoc = 0;
	ControlerPageCHMAbstract.IModelControler out;
	/**
	 * Each stays -1 until refresh or parseToc obtains an id and calls initLoader. Later calls then
	 * replay results instead of starting a new loader.
	 */
	int chm_loader_id = -1;
	int system_loader_id = -1;
	int toc_loader_id = -1;
	
	protected int progress = 4;
	
	/**
	 * -1 means no row is selected. parseCursor maps id_sel to position_sel.
	 */
	protected long id_sel=-1;
	protected int position_sel=-1;
	private Locale m_Locale;
	protected boolean m_bSpeachPanel;
	protected float m_fSpeachRate = 1.f;
	protected int mZoom = 2;
	protected int mScrollX = 0;
	protected int mScrollY = 0;	
	String sitemap_enc="";
	/**
	 * -1 makes getLocale return Locale.US without caching it.
	 */
	long m_lcid=-1;
	private final File file;
	
	public ModelPageCHM(File file) {
		// title is the file name without the ".chm" extension
		super(file.getName().endsWith(".chm") ? file.getName().substring(0, file.getName().length() - 4)
		        : file.getName());
		this.file = file;
	}

	/**
	 * Column 0 is the row id and column 1 is its level. For rows (10,1),(11,2),(12,2),(13,3) this
	 * gives minLevel 1 and path [10,12]. An empty cursor leaves path empty, minLevel 0 and
	 * position_sel -1.
	 */
	protected void parseCursor(Cursor data) {
		path.clear();
		minLevel = 0;
		int pos = 0; 
		position_sel = -1;
		if (data.moveToFirst()) {
			int lastLevel, prevLevel;
			minLevel = data.getInt(1);
			prevLevel = minLevel;
			lastLevel = 0;
			long lastId, prevId;
			prevId = data.getLong(0);
			if (prevId == id_sel)
				position_sel = pos;
			pos++;
			while (data.moveToNext()) {
				lastLevel = data.getInt(1);
				lastId = data.getLong(0);
				// A row deeper than the one before it makes the previous row its parent. A jump of
				// several levels still adds only one id.
				if (lastLevel > prevLevel) {
					path.add(prevId);
				}
				prevLevel = lastLevel;
				prevId = lastId;
				// Only the first row matching id_sel sets the position.
				if (position_sel == -1)
					if (prevId == id_sel)
						position_sel = pos;
				pos++;
			}
		}
	}

	CursorLoader createLoaderCHM() {
		// The file's absolute path is passed as the selection string, so the provider finds the
		// record by path.
		return new CursorLoader(ApplicationChmReader.singleton, ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SYSTEM,
		        DB_SETTINGS.SYSTEM_PROJECTION2, getFile().getAbsolutePath(), null, null);
	}
	
	CursorLoader createLoaderSitemap() {
		// chm_file_id and toc_file must already be set, or toString throws.
		return new CursorLoader(ApplicationChmReader.singleton, ConstantsCP.CONTENT_COM_EXAMPLE_HUGECHMREADER_SITEMAP_PARSE,
		        new String[] {"_id", "enc"}, null, new String[] { chm_file_id.toString(), toc_file.toString() }, null);
	}

	CursorLoader createLoaderToc() {
		// Once the sitemap parse has finished, the query moves to the subtree chosen by m_idSubtoc
		// instead of the whole sitemap.
		if (m_bSitemapParseDone)
			return createLoaderSubToc();
		return new CursorLoader(ApplicationChmReader.singleton, ConstantsCP.SITEMAP_URL, ConstantsCP.PROJECTION_SITEMAP_FOR_DISPLAY, null,
		        new String[] { chm_file_id.toString() }, null);
	}

	CursorLoader createLoaderSubToc() {
		
		// m_idSubtoc is 0 until parseSubTocItemId or parseParrentTocItemId sets it.
		return new CursorLoader(ApplicationChmReader.singleton, ConstantsCP.SITEMAP_URL, ConstantsCP.PROJECTION_SITEMAP_FOR_DISPLAY, null,
		        new String[] { chm_file_id.toString(), String.valueOf(m_idSubtoc), toc_file.toString()}, null);
	}

	@Override
	public ControlerPageCHMAbstract getControler() {
		// The controller is created by reflection once and cached. If that fails, the stack trace
		// is printed and null is returned, and the next call tries again.
		if (controler != null)
			return controler;
		try {
			controler = (ControlerPageCHMAbstract) Class.forName("com.pelnelin.chmshelf.ControlerPageCHM").newInstance();
			return controler;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	private ModelPageCHMAbstract.IControlerModel in;
	@Override
	public ModelPageCHMAbstract.IControlerModel getIn() {
		return in;
	}
	@Override
	public void initMVC_in_Interfaces() {
		// Built only once, so every caller shares one instance bound to this page's fields.
		if (in == null) {
			in =
			        new ModelPageCHMAbstract.IControlerModel() {

				        @Override
				        public CharSequence getURL(CharSequence url, int start, int end) {
					        // Capacity is the range length plus the prefix plus slack. A url
					        // "/a.htm" over 0..6 with file id 5 gives CP_MAIN_URL + "5/a.htm";
					        // "a.htm" gets the same result, because a slash is added.
					        StringBuilder sb = new StringBuilder((start < end ? end - start : start - end)
					                + (ConstantsCP.CP_MAIN_URL.length + 20)).append(ConstantsCP.CP_MAIN_URL).append(chm_file_id);

					        if (url.charAt(start) != '/')
						        sb.append('/');
					        sb.append(url, start, end);
					        return sb;
				        }

				        @Override
				        public void parseToc() {
							// Does nothing while mDrawerOpts is positive. The first call starts
							// the TOC loader, and later calls resend the cached cursor.
							if (mDrawerOpts > 0)
								return;
					        if (toc_loader_id == -1) {
						        toc_loader_id = newListLoaderId();
						        loadManager.initLoader(toc_loader_id, null, loaderEvents);
					        } else if (mLastCursor != null)
						        out.onTocDone(mLastCursor);
				        }

				        @Override
				        public void parseSubTocItemId(long id) {
							if (mDrawerOpts > 0)
								return;
					        // Ignored until a TOC loader exists. restartLoader runs the query
					        // again with the new subtree id.
					        if (toc_loader_id != -1)
					        {
						        m_idSubtoc = id;
						        loadManager.restartLoader(toc_loader_id, null, loaderEvents);
					        }
				        }

				        @Override
				        public int imageStatus(CharSequence pageUrl, StringBuilder group) {
					        return 0;
				        }

						@Override
						public void setProgress(int progress) {
							ModelPageCHM.this.setProgressPos(progress);
						}
						@Override
						public int getProgress() {
							return getProgressPos();
						}

						@Override
						public CharSequence getTitle() {
							return ModelPageCHM.this.getTitle();
						}

						@Override
						public void notifyDrawer(boolean open) {
							drawerOpened = open;
						}

						@Override
						public boolean isCurrent() {
							return isCurrent;
						}

						@Override
						public boolean isDrawerBusy() {
							// True only while the drawer is open and either mDrawerOpts is
							// non-zero or no TOC has been requested.
							return (mDrawerOpts != 0 || toc_loader_id == -1) && drawerOpened;
						}

						@Override
						public char[] getTitleChars() {
							return ModelPageCHM.this.getTitleChars();
						}

						@Override
						public boolean isParrent(Cursor data) {
							long id = data.getLong(0);
							for (int i = 0; i < path.size(); i++) {
								// The Long from path is unboxed, so ids are compared by value.
								if (path.get(i) == id)
									return true;
							}
							return false;
						}

						@Override
						public long getLevel() {
							return minLevel;
						}

						@Override
						public void setLastSelected(int position, long id) {
							ModelPageCHM.this.position_sel = position;
							ModelPageCHM.this.id_sel = id;
						}

						@Override
						public boolean hasSelection() {
							return position_sel != -1;
						}

						@Override
						public int getSelectedPos() {
							return position_sel;
						}

						@Override
						public void parseParrentTocItemId(long rec_id) {
							if (toc_loader_id != -1 && mDrawerOpts <= 0)
							{
								int parrent_pos = -1;
								// Moves to the path entry before rec_id. With path [10,12], rec_id
								// 12 gives 10. rec_id 10, or an id not in path, falls back to id
								// 1.
								for (int i = 0; i < path.size(); i++)
									if (path.get(i) == rec_id) {
										parrent_pos = i-1;
										break;
									} 
								if (parrent_pos < 0 || parrent_pos >= path.size()) {
									m_idSubtoc = 1;
								} else {
									m_idSubtoc = path.get(parrent_pos);
								}
						        loadManager.restartLoader(toc_loader_id, null, loaderEvents);
							
							}
						}

						@Override
						public CharSequence getLastUrl() {
							return last_page;
						}

						@Override
						public void setLastUrl(CharSequence url) {
							last_page = url;
						}

						@Override
						public CharSequence getBaseUrl() {
							// chm_file_id is read only on the first call, so it must be set before
							// then.
							if (baseUrl == null)
								baseUrl = new StringBuilder(ConstantsCP.CP_MAIN_URL.length + 20).append(ConstantsCP.CP_MAIN_URL)
												.append(ModelPageCHM.this.chm_file_id).append('/');
							return baseUrl;
						}

						@Override
						public void toggleZoomControls() {
							// Switches between 2 and 1, then tells the controller.
							mZoom = (mZoom == 2 ? 1 : 2);
							out.notifyZoom(mZoom);
						}

						@Override
						public void setScrollPos(int nScrollX, int nScrollY) {
							mScrollX = nScrollX;
							mScrollY = nScrollY;
						}

						@Override
						public Cursor getLastCursor() {
							return mLastCursor;
						}

						@Override
						public int getScrollX() {
							return mScrollX;
						}

						@Override
						public int getScrollY() {
							return mScrollY;
						}

						@Override
						public CharSequence getIndexPage() {
							return mIndexPage;
						}

						@Override
						public boolean isSpeach() {
							return m_bIsSpeach ;
						}

						@Override
						public void setSpeach(boolean bIsSpeach) {
							m_bIsSpeach = bIsSpeach;
						}
						@Override
						public boolean isSpeachPanel() {
							return m_bSpeachPanel;
						}
						@Override
						public Locale getSpeachLocale() {
							return getLocale();
						}
						@Override
						public float getSpeachRate() {
							return m_fSpeachRate;
						}

						@Override
						public void setSpeachPanel(boolean show) {
							m_bSpeachPanel = show;
						}

						@Override
						public void setLanguage(Locale locale) {
							m_Locale = locale;
						}

						@Override
						public void setRate(float fRate) {
							m_fSpeachRate = fRate;
						}
						@Override
						public int getZoom() {
							return mZoom;
						}
			        };
		} // endif
	}	
	protected Locale getLocale() {
		// A locale set by setLanguage or cached by an earlier call wins. An unknown LCID or empty
		// encoding returns US without caching, so a later call can still resolve it.
		if (m_Locale != null)
			return m_Locale;
		if (m_lcid == -1 || sitemap_enc.length() == 0)
		    return Locale.US;
		
		// Some encodings replace the LCID unless it already belongs to an accepted set. An
		// unrecognised encoding becomes "unk", so this block is skipped on later calls.
		if (!"unk".equals(sitemap_enc) && (toc_file != null) && (toc_file.length() > 0)) {
			if (sitemap_enc.equalsIgnoreCase("WINDOWS-1251") 
					&& (m_lcid != 1058 && m_lcid != 3098 && m_lcid != 1026 && m_lcid != 1071 && m_lcid != 1059)) {
				m_lcid = 1049;				
			} else if (sitemap_enc.equalsIgnoreCase("ISO-2022-KR") || sitemap_enc.equalsIgnoreCase("EUC-KR")) {
				m_lcid = 1042;				
			} else if (sitemap_enc.equalsIgnoreCase("ISO-2022-JP") || sitemap_enc.equalsIgnoreCase("EUC-JP")) {
				m_lcid = 1041;				
			} else if (sitemap_enc.equalsIgnoreCase("Big5") 
					&& (m_lcid != 3076 && m_lcid != 5124 && m_lcid != 2052 && m_lcid != 4100 && m_lcid != 1028)) {
				// Big5 tries zh_TW, then zh_HK. If neither has ISO3 codes, it falls back to LCID
				// 2052 and the table lookup below.
				m_Locale = new Locale("zh", "TW");
				if (m_Locale.getISO3Language() == null || m_Locale.getISO3Country() == null) {
					m_Locale = new Locale("zh", "HK");
					if (m_Locale.getISO3Language() == null || m_Locale.getISO3Country() == null) {
						m_Locale = null;
					}
				}
				if (m_Locale != null)
					return m_Locale;
				m_lcid = 2052;
			} else if ((sitemap_enc.equalsIgnoreCase("GB2312") || sitemap_enc.equalsIgnoreCase("GBK") || sitemap_enc.equalsIgnoreCase("GB18030"))
					&& !(m_lcid == 3076 || m_lcid == 5124 || m_lcid == 2052 || m_lcid == 4100 || m_lcid == 1028)) {
				m_lcid = 2052;
			} else if (sitemap_enc.equalsIgnoreCase("EUC-TW") 
					&& (m_lcid != 3076 && m_lcid != 5124 && m_lcid != 2052 && m_lcid != 4100 && m_lcid != 1028)) {
				m_lcid = 1028;
			} else
				sitemap_enc = "unk";
		}
		// local_ids and locale_strings are parallel arrays: the index found in the first picks the
		// string in the second.
		Resources res = ApplicationChmReader.singleton.getResources();
		TypedArray ids_res = res.obtainTypedArray(R.array.local_ids);
		boolean found = false;
		int found_idx = -1;
		for (int i= 0; i < ids_res.length() && !found; i++) {
			if (ids_res.getInt(i, -1) == m_lcid) {
				found = true;
				found_idx = i;
			}
		}
		// Each TypedArray is recycled before the next one is obtained.
		ids_res.recycle();
		if (found_idx >= 0) {
			TypedArray loc_res = res.obtainTypedArray(R.array.locale_strings);
			String loc_str = loc_res.getString(found_idx);
			loc_res.recycle();
			if (loc_str == null) {
				m_Locale = Locale.US;
			} else {
				try {
					// Entries are expected as "lang_COUNTRY". A missing underscore throws on
					// parts[1], and the catch sets Locale.US.
					String [] parts = loc_str.split("_");
					m_Locale = new Locale(parts[0], parts[1]);
					m_Locale = Utils.normalizeLoc(m_Locale);
					if (m_Locale.getISO3Language() == null || m_Locale.getISO3Country() == null) {
						m_Locale = Locale.US;
					}
				} catch (Throwable t) {
					m_Locale = Locale.US;
				}
			}
		} else
			m_Locale = Locale.US;
			
		return m_Locale != null ? m_Locale : Locale.US;
	}	
	
	public void refresh() {
		// The first call only starts the CHM loader. Later calls do more only after chm_file_id
		// has been set.
		if (chm_loader_id == -1) {
			chm_loader_id = newListLoaderId();
			loadManager.initLoader(chm_loader_id, null, loaderEvents);
		} else if (chm_file_id != null)
		{
			if (system_loader_id != -1)
				out.onChmParseDone(chm_file_id, last_page.length() == 0 ? mIndexPage  : last_page);
			// A cached TOC cursor is replayed. Otherwise the system loader starts first, and the
			// TOC loader only starts after it exists.
			if (mLastCursor != null)
				out.onTocDone(mLastCursor);
			else if (system_loader_id == -1)
			{
				system_loader_id = ModelPageCHM.newListLoaderId();
				loadManager.initLoader(system_loader_id, null, loaderEvents);
			}
			else {
				if (toc_loader_id == -1) {
					toc_loader_id = newListLoaderId();
					loadManager.initLoader(toc_loader_id, null, loaderEvents);
				}
				if (mLastCursor != null)
					out.onTocDone(mLastCursor);
			}
		}
	}	
	LoaderManager loadManager;
	public void loadFile(LoaderManager loadManager) {
		// Only the first LoaderManager is kept, so later fragments reuse the loaders already
		// registered.
		if (this.loadManager == null)
			this.loadManager = loadManager; 
		// The in interface must exist before refresh, because callbacks reach this page through
		// it.
		initMVC_in_Interfaces();
		refresh();

	}

	@Override
	protected Fragment newFragment() {
		return new FragmentCHM();
	}
	@Override
	public void setOut(ControlerPageCHMAbstract.IModelControler inControler) {
		out = inControler;
	}
	@Override
	public ControlerPageAbstract getPageControler() {
		return getControler();
	}
	@Override
	public void notifyProgress() {
		// Only the current page forwards progress to the controller.
		if (isCurrent)
			out.notifyProgress();
	}
	public void setLastUrl(CharSequence lastUrl) {
		// Delegates to in, so loadFile or initMVC_in_Interfaces must have run first.
		in.setLastUrl(lastUrl);
	}
	public void setIndexPage(CharSequence indexPage) {
		setmIndexPage(indexPage);
		
	}
	public CharSequence getLastUrl() {
		return in.getLastUrl();
	}
	public CharSequence getmIndexPage() {
		return mIndexPage;
	}
	public void setmIndexPage(CharSequence mIndexPage) {
		this.mIndexPage = mIndexPage;
	}
	public File getFile() {
		return file;
	}
	
}
