/*
 * Shows the menu or spinner list with the framework ListPopupWindow on API level 11 and up.
 * Styling, click handling and dismiss wiring match the level-7 variant. The difference is that on
 * level 19 and up it also sets drop-down gravity through reflection. Item clicks are forwarded and
 * then dismiss the popup, which resets the repeat-show guard in GenericPopupMenu.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.pelnelin.chmshelf.MenuAdapter;
import com.pelnelin.chmshelf.R;
import com.pelnelin.chmshelf.notifications.IActivityMenuBar;

import java.lang.reflect.Method;

public class GenericPopupMenuPostHC extends GenericPopupMenu {
    @SuppressLint("NewApi")
	@Override
    protected void show(final View anchor, OnItemClickListener itemSelected,
						final IActivityMenuBar mCallback, final int indent) {
        // Restyles the list whenever this method is queried, because getListView may still be null
        // during the first styling attempt after setAdapter.
        final ListPopupWindow pop = new ListPopupWindow(mCallback.getActivity()){
			@Override
			public boolean isInputMethodNotNeeded() {
				ListView lv = getListView();
				if (lv!=null){
					int bg_col = mCallback.getActivity().getResources().getColor(R.color.col_bg);
					lv.setBackgroundColor(bg_col); // problems because listview does not clean borders
					lv.setPadding(0, 0, 0, 0); //left, top, right, bottom
					lv.setDivider(new ColorDrawable(DIVIDER_COLOR));
					lv.setDividerHeight(1);
				}
				return super.isInputMethodNotNeeded();
			}
		};
        pop.setOnDismissListener(this);
		pop.setAnchorView(anchor);
		final OnItemClickListener is = itemSelected;
		pop.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				is.onItemClick(parent, view, position, id);
				pop.dismiss();
			}
		});
		// The menu button's list aligns to the start side of the anchor and a spinner's list
		// aligns to the end side. The value only takes effect through the reflective call below.
		int gravity = 0;
		if (anchor.getId() == R.id.imageButton_Menu){
			pop.setAdapter(new MenuAdapter(mCallback.getActivity()));
			gravity = Gravity.START;
		} else {
			ListAdapter sa = mCallback.getSpinnerAdapter();
			pop.setAdapter(sa);
			gravity = Gravity.END;
		}
		//Reflection stuff
		if (Build.VERSION.SDK_INT >= 19){
			try {
				// Looks the method up by name so the class needs no compile-time dependency on it.
				// Any lookup or invoke failure is printed and the popup keeps its default gravity.
				Method m = ListPopupWindow.class.getMethod("setDropDownGravity", new Class[] {int.class});
				if (m!=null) m.invoke(pop, gravity);
			} catch (Exception e){ e.printStackTrace(); }
		}
		pop.setListSelector(mCallback.getActivity().getResources().getDrawable(R.drawable.button_states));
		ListView lv = pop.getListView();
		if (lv!=null){
			int bg_col = mCallback.getActivity().getResources().getColor(R.color.col_bg);
			lv.setBackgroundColor(bg_col); // problems because listview does not clean borders
			lv.setDivider(new ColorDrawable(DIVIDER_COLOR));
			lv.setDividerHeight(1);
		}
		Rect r = new Rect();
		Drawable d = pop.getBackground();
		if (d!=null) {
			d.getPadding(r);
			// A negative offset equal to the background's left padding keeps the list's visible
			// edge level with the anchor.
			pop.setHorizontalOffset(-r.left);
		}
		// Width comes from GenericPopupMenu.getWidth: a sample string width for the menu button,
		// or the widest title capped at the spinner maximum.
		pop.setContentWidth(getWidth(anchor, mCallback));
		pop.setModal(true);
		pop.setAnimationStyle(R.style.AnimationPopup);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // force size

		pop.show();
    }
}
