/*
 * Feeds the option menu list with caption and icon pairs. The full ten-entry table is built once
 * into static arrays on the first construction. Each new adapter copies out the entries whose
 * drawable id is not in the static filter, which addFilter fills and resetFilter clears, so filter
 * changes only affect adapters created afterwards.
 */
package com.pelnelin.chmshelf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnelin.chmshelf.bridge.JSObject;

public class MenuAdapter extends BaseAdapter {
	private static int[] icons_global = null;
	public static String menuCaptions_global[] = null;

	private static final SparseBooleanArray m_filter = new SparseBooleanArray();

	private int[] icons = null;
	public String menuCaptions[] = null;

	private final Resources mResources;
	private final LayoutInflater mInflater;

	public MenuAdapter(Activity mActivity) {
		if (icons_global == null) {
			int[] icons_l = new int[] { R.drawable.findnext,
					R.drawable.findprev, R.drawable.zoom,
					R.drawable.full_screen, R.drawable.tts,
					R.drawable.brightness,
					R.drawable.share_ico, R.drawable.orientation,
					R.drawable.folder_ico, R.drawable.exit };
			String[] menuCaptions_l = new String[] { "Next",
					"Previous", "Zoom controls", "Full screen",
					"Text to spech", "Brightness",
					JSObject.isImageShareOnly() ? "Share image"
							: "Start Sharing", "Orientation", "Book dir", "Exit" };
			icons_global = icons_l;
			menuCaptions_global = menuCaptions_l;
		}
		if (m_filter.size() == 0) {
			icons = icons_global;
			menuCaptions = menuCaptions_global;
		} else {
			// фільтруємо опції меню
			icons = new int[icons_global.length - m_filter.size()];
			menuCaptions = new String[icons_global.length - m_filter.size()];
			int pos = 0;
			for (int i = 0; i < icons_global.length; i++) {
				if (!m_filter.get(icons_global[i])) {
					icons[pos] = icons_global[i];
					menuCaptions[pos] = menuCaptions_global[i];
					pos++;
				}
			}
		}
		mInflater = (LayoutInflater) mActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResources = mActivity.getResources();

	}

	public static void resetFilter() {
		m_filter.clear();
	}

	public static void addFilter(int id) {
		m_filter.append(id, true);

	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return menuCaptions[position];
	}

	@Override
	public long getItemId(int position) {
		// The drawable id serves as the item id, so a click handler can tell the entry apart
		// whatever was filtered out.
		return icons[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// Recycled rows are reused, with only their text and icon reset.
		if (v == null) {
			v = mInflater.inflate(R.layout.menu_list_item, parent, false);
		}

		TextView textitem = (TextView) v.findViewById(R.id.tv_menu_caption);
		textitem.setText(menuCaptions[position]);

		ImageView iv = (ImageView) v.findViewById(R.id.img_menu);
		iv.setImageDrawable(mResources.getDrawable(icons[position]));

		return v;
	}

}
