/*
 * Shows the menu or spinner list in a plain PopupWindow for API levels below 7, where no list
 * popup class is used. show measures the width and loads the background's padding, then
 * innerShowPopup builds the window. getContentView inflates the list and wires its listeners. The
 * fields are shared across these steps, so padding must be set before innerShowPopup, and p and
 * mCallback must be set before getContentView.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelnelin.chmshelf.MenuAdapter;
import com.pelnelin.chmshelf.R;
import com.pelnelin.chmshelf.notifications.IActivityMenuBar;

public class GenericPopupMenuPreEclair_MR1 extends GenericPopupMenu {
	/**
	 * Padding of the popup background drawable, filled in show and read by innerShowPopup for
	 * width and offset.
	 */
	Rect padding;
	PopupWindow p;
	Dialog dialog;
	private AdapterView.OnItemClickListener mItemSelectedListener;
	private IActivityMenuBar mCallback;
	
	/**
	 * Called on item selection: forwards the position with null parent and view and an id of 0,
	 * then closes the window.
	 */
	private void select(int position) {
		mItemSelectedListener.onItemClick(null, null, position, 0);
		p.dismiss();
	}
	
	protected void innerShowPopup(View anchor,int width, OnItemClickListener itemSelected,
								  IActivityMenuBar mCallback, int indent, ListAdapter listAdapter, Drawable drawable){
		mItemSelectedListener = itemSelected;
		this.mCallback = mCallback;
		p = new PopupWindow(mCallback.getActivity());	
		p.setOnDismissListener(this);
		// Adds both background paddings around the content width. Example: padding 10 left, 12
		// right and width 200 give 222.
		p.setWidth(Math.abs(padding.left) + width + Math.abs(padding.right));
		p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // force size
		p.setFocusable(true);
		p.setTouchable(true);
		p.setClippingEnabled(false);
		p.setBackgroundDrawable(drawable);
		p.setAnimationStyle(R.style.AnimationPopup);
		View contentView = getContentView(listAdapter);
		p.setContentView(contentView);
		p.setOutsideTouchable(true);
		// Negating indent moves the popup left of the anchor's left edge by that many pixels.
		p.showAsDropDown(anchor, -indent, 0);
	}

	@SuppressLint("InflateParams")
	public View getContentView(ListAdapter listAdapter){
		// Reads mCallback, which innerShowPopup sets just before calling here.
		LayoutInflater inflater = (LayoutInflater) mCallback.getActivity().getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.spinner_popup, null, false);
		ListView lv = (ListView) popupView.findViewById(R.id.lv_tab_popup);
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismisses before forwarding the click, the reverse of the order used in select.
				p.dismiss();
				mItemSelectedListener.onItemClick(parent, view, position, id);
			}});
		// Selecting an item, not only clicking it, picks that item and closes the popup.
		lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				select(position);				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		return popupView;
	}

	@Override
	protected void show(View anchor, OnItemClickListener itemSelected,
						IActivityMenuBar mCallback, int indent) {
		int w = getWidth(anchor, mCallback);
		// The background's padding drives both the window width and the horizontal offset.
		Drawable d = mCallback.getActivity().getResources().getDrawable(R.drawable.popup_bottom_bright);
		padding = new Rect();
		d.getPadding(padding);
		if (anchor.getId()==R.id.imageButton_Menu){
			MenuAdapter ma = new MenuAdapter(mCallback.getActivity());
			// Example: an anchor 48 wide, w 200 and padding.right 10 give 142, so the popup is
			// drawn 142 pixels left of the anchor's left edge.
			int left = -anchor.getWidth() + w - padding.right;
			innerShowPopup(anchor, w, itemSelected, mCallback, left, ma, d);
		}else{
			ListAdapter sa = mCallback.getSpinnerAdapter();
			// For spinners the offset is the left padding, which pulls the content edge back over
			// the anchor.
			innerShowPopup(anchor, w, itemSelected, mCallback, padding.left, sa, d);
		}
	}
}
