package com.pelnelin.chmshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The open tabs, listed in the title drop-down. Rows are built like MenuAdapter's. A click is
 * reported by position, so the item id is the position.
 */
public class PopupTabsAdapter extends BaseAdapter {
	private final ControlerShelf mShelf;

	public PopupTabsAdapter(ControlerShelf shelf) {
		mShelf = shelf;
	}

	@Override
	public int getCount() {
		// Must equal the number of tabs: GenericPopupMenu.getWidth reads one title per row.
		return mShelf.inView.getPageAdapter().getCount();
	}

	@Override
	public Object getItem(int position) {
		return mShelf.inView.getTitle(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item, parent, false);
		}

		TextView textitem = (TextView) v.findViewById(R.id.tv_menu_caption);
		textitem.setText(mShelf.inView.getTitle(position));

		// Tab 0 is always the book library page; the others are books.
		ImageView iv = (ImageView) v.findViewById(R.id.img_menu);
		iv.setImageResource(position == 0 ? R.drawable.folder_ico : R.drawable.file_ico);

		return v;
	}

}
