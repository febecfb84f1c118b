package com.pelnelin.chmshelf.customview;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnelin.chmshelf.R;
import com.pelnelin.chmshelf.notifications.ControlerPageCHMAbstract;

/**
 * Rows of the table of contents. The cursor has the columns of
 * ConstantsCP.PROJECTION_SITEMAP_FOR_DISPLAY: 0 _id, 1 level, 2 name, 3 url, 4 status.
 */
public class TocCursorAdapter extends CursorAdapter {
	private static final int COL_ID = 0;
	private static final int COL_LEVEL = 1;
	private static final int COL_NAME = 2;
	private static final int COL_STATUS = 4;

	private final ControlerPageCHMAbstract.IViewBinderControler mBinder;
	private final LayoutInflater mInflater;
	// One level of indentation, in pixels.
	private final int mIndent;

	public TocCursorAdapter(ControlerPageCHMAbstract.IViewBinderControler binder) {
		// Flags 0: the cursor comes from a loader, which tracks changes itself.
		super(binder.getContext(), null, 0);
		mBinder = binder;
		Context context = binder.getContext();
		mInflater = LayoutInflater.from(context);
		mIndent = (int) (16 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The sitemap parser stores 3 for an entry followed by a nested list whose children are not
	 * parsed yet, 5 once they are, and 1 for the levels parsed with the whole sitemap. 0 and 2
	 * are entries with no nested list.
	 */
	private static boolean hasChildren(int status) {
		return status == 1 || status == 3 || status == 5;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.toc_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(R.id.toc_name);
		name.setText(cursor.getString(COL_NAME));

		int level = (int) (cursor.getLong(COL_LEVEL) - mBinder.getLevel());
		view.setPadding(level * mIndent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

		TextView expand = (TextView) view.findViewById(R.id.toc_expand);
		expand.setTag(cursor.getLong(COL_ID));
		// An entry on the opened path collapses. It has children, as its children follow it.
		if (mBinder.isParrent(cursor)) {
			expand.setText("-");
			expand.setOnClickListener(mBinder.getCollapseClickListener());
			expand.setVisibility(View.VISIBLE);
		} else if (hasChildren(cursor.getInt(COL_STATUS))) {
			expand.setText("+");
			expand.setOnClickListener(mBinder.getExpandClickListener());
			expand.setVisibility(View.VISIBLE);
		} else {
			// Invisible, not gone, so names of one level stay aligned.
			expand.setVisibility(View.INVISIBLE);
		}
	}
}
