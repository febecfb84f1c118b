/*
 * Drives a menu bar view for an activity that implements IActivityMenuBar. onCreateView stores the
 * bar view, wires click listeners and the progress drawable, then takes the activity as callback
 * and registers itself with it through setPageChangeCbk. Clicks on the drop-down or menu button
 * open a popup after a short delay; other buttons call the callback directly, as do popup item
 * choices. onDestroyView drops the view references and unregisters from the callback.
 */
package com.pelnelin.chmshelf;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnelin.chmshelf.bridge.GenericPopupMenu;
import com.pelnelin.chmshelf.customview.MyProgressDrawable;
import com.pelnelin.chmshelf.notifications.IActivityMenuBar;
import com.pelnelin.chmshelf.notifications.ITitleListener;

public class ControlerMenubar implements	View.OnClickListener, ITitleListener {

	/**
	 * One reusable Runnable per bar; each accepted click overwrites its v before posting it.
	 */
	ShowPopRunnable action = new ShowPopRunnable();

	class ShowPopRunnable implements Runnable {
		public View v = null;

		public void run() {
			if (null != v) {
				// The drop-down title gets the page list, whose choice calls change(position); any
				// other view gets the action menu.
				if (R.id.tv_drop_down == v.getId()) {
					GenericPopupMenu.createInstance(v, itemSelected,
							mCallback, 0);
				} else {
					GenericPopupMenu.createInstance(v, menuItemSelected,
							mCallback, 0);
				}
			}
		}
	}

	/**
	 * the object that receives the events
	 */
	private IActivityMenuBar mCallback = null;

	public void onDestroy() {
		if (null != mCallback)
			mCallback.onMenuBarDestroy();
	}

	public void onCreateView(View parent_view,
			Activity activity) {
		this.parent_view = parent_view;
		initialize();
		// initialize runs before onAttach, so unless onAttach ran earlier, mCallback is still null
		// there and registration happens here instead; the activity must implement
		// IActivityMenuBar, or the cast throws ClassCastException.
		onAttach(activity);
	}

	public void onAttach(Activity activity) {
		mCallback = (IActivityMenuBar) activity;
		mCallback.setPageChangeCbk(this);
	}

	public void onClick(View v) {
		if (null != mCallback) {
			int view_id = v.getId();
			if (view_id == R.id.tv_drop_down
					|| view_id == R.id.imageButton_Menu) {
				// Each bar builds its listeners once, bound to its own mCallback.
				if (null == itemSelected) {
					itemSelected = new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mCallback.change(position);
						}
					};
				}
				if (null == menuItemSelected) {
					menuItemSelected = new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Item ids are compared with drawable resource ids; an id matching
							// none of them does nothing.
							if (id == R.drawable.findnext) {
								mCallback.next();
							} else if (id == R.drawable.findprev) {
								mCallback.prev();
							} else if (id == R.drawable.zoom) {
								mCallback.toggleZoomControls();
							} else if (id == R.drawable.brightness) {
								mCallback.changeBrightness();
							} else if (id == R.drawable.orientation) {
								mCallback.changeOrientation();
							} else if (id == R.drawable.tts) {
								mCallback.showTTs();
							} else if (id == R.drawable.share_ico) {
								mCallback.shareDialog();
							} else if (id == R.drawable.exit) {
								mCallback.endActivity();
							} else if (id == R.drawable.folder_ico) {
								mCallback.selectFolder();
							} else if (id == R.drawable.full_screen) {
								mCallback.goFullScreen();
							}
						}
					};
				}
				long now = System.currentTimeMillis();
				// throttle: at most one popup per second, unless the clock went back
				if (m_lastShow + 1000 <= now || m_lastShow >= now) {
					m_lastShow = now;
					Log.d("sh", "Show popup window " + now);
					action.v = v;
					// Shows the popup 100 ms later through the view's message queue rather than
					// inside the click handler.
					v.postDelayed(action, 100);
				}
			} else if (view_id == R.id.image_btn_toc) {
				mCallback.openDrawer();
			} else if (view_id == R.id.ImageButton_refresh) {
				mCallback.refresh();
			} else if (view_id == R.id.imageButton_close) {
				mCallback.close();
			}
		}
	}

	/**
	 * last time show item popup
	 */
	private static long m_lastShow = 0;
	private AdapterView.OnItemClickListener itemSelected;
	private AdapterView.OnItemClickListener menuItemSelected;

	private View parent_view = null;

	/**
	 * Expects parent_view to be set; initialize checks that before calling it.
	 */
	protected void setChildOnClickListener(int idResource) {
		View v = parent_view.findViewById(idResource);
		if (null != v) {
			v.setOnClickListener(this);
		}
	}

	public void setSelectionText() {
	}

	ProgressBar progress;

	private void initialize() {
		if (null != parent_view) {
			progress = (ProgressBar) parent_view.findViewById(R.id.progress1);
			if (null != progress) {
				// The cast assumes the bar's progress drawable is a LayerDrawable; its progress
				// layer is then replaced with a MyProgressDrawable.
				LayerDrawable d = (LayerDrawable) progress
						.getProgressDrawable();
				if (null != d) {
					d.setDrawableByLayerId(android.R.id.progress,
							new MyProgressDrawable());
				}
			}
			setChildOnClickListener(R.id.tv_drop_down);
			setChildOnClickListener(R.id.image_btn_toc);
			setChildOnClickListener(R.id.imageButton_close);
			setChildOnClickListener(R.id.ImageButton_refresh);
			if (mCallback != null)
				mCallback.setPageChangeCbk(this);
		}
	}

	public void onDestroyView() {
		parent_view = null;
		progress = null;
		if (null != mCallback) {
			mCallback.setPageChangeCbk(null);
		}
	}

	/**
	 * 
	 * @param menu_v
	 *            the menu bar view
	 * @param currentPageIdx
	 *            the current page index
	 */
	public static void updateMenubar(View menu_v,
			int currentPageIdx) {
		if (null != menu_v) {
			// The MenuAdapter filter is static, so it is rebuilt from empty on every call: page 0
			// filters the findnext, findprev, zoom, tts, share and full-screen items, and other
			// pages filter the folder item.
			MenuAdapter.resetFilter();
			if (0 == currentPageIdx) {
				MenuAdapter.addFilter(R.drawable.findnext);
				MenuAdapter.addFilter(R.drawable.findprev);
				MenuAdapter.addFilter(R.drawable.zoom);
				MenuAdapter.addFilter(R.drawable.tts);
				MenuAdapter.addFilter(R.drawable.share_ico);
				MenuAdapter.addFilter(R.drawable.full_screen);
			} else {
				MenuAdapter.addFilter(R.drawable.folder_ico);
			}
			View v = menu_v.findViewById(R.id.ImageButton_next);
			// Next, previous and zoom buttons are gone on page 0 and visible on other pages.
			int visibility = View.VISIBLE;
			if (0 == currentPageIdx) {
				visibility = View.GONE;
			}
			// Each next, previous and zoom button found adds its item to the filter again on every
			// page and takes the page's visibility.
			if (null != v) {
				MenuAdapter.addFilter(R.drawable.findnext);
				v.setVisibility(visibility);
			}
			v = menu_v.findViewById(R.id.ImageButton_previous);
			if (null != v) {
				MenuAdapter.addFilter(R.drawable.findprev);
				v.setVisibility(visibility);

			}
			v = menu_v.findViewById(R.id.ImageButton_zoom);
			if (null != v) {
				MenuAdapter.addFilter(R.drawable.zoom);
				v.setVisibility(visibility);

			}
		}
	}

	/**
	 * Sets the drop-down caption and refreshes the bar for page pos; nothing happens without a bar
	 * view or its tv_drop_down.
	 */
	public void setTitle(int pos, CharSequence text) {
		if (null != parent_view) {
			TextView lbl = (TextView) parent_view
					.findViewById(R.id.tv_drop_down);
			if (null != lbl) {
				lbl.setText(text);
				updateMenubar(parent_view, pos);
			}
		}
	}

	public void setProgres(int percent) {
		if (null != progress) {
			// A negative percent switches the bar to indeterminate; any other value is set as
			// progress.
			if (percent < 0) {
				progress.setIndeterminate(true);
			} else {
				progress.setIndeterminate(false);
				progress.setProgress(percent);
			}
			progress.invalidate();
		}
	}
}
