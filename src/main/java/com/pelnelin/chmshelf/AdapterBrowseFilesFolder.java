/*
 * Shows a list of File entries as folder-browser rows. ArrayAdapter inflates each row, then
 * getView replaces the caption text and picks an icon for the entry.
 */
package com.pelnelin.chmshelf;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class AdapterBrowseFilesFolder extends ArrayAdapter<File> {

	public AdapterBrowseFilesFolder(Context context,
			List<File> objects) {
        // we need to say which textview to be used as place for data
        super(context, R.layout.menu_list_item, R.id.tv_menu_caption, objects);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and fills tv_menu_caption with the File's
		// toString, which the code below overwrites.
		View v = super.getView(position, convertView, parent);
		
		if(null == v){
			return null;
		}
		boolean parrent = false;
		File myFile = getItem(position);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_menu_caption);
		if(null != tv_name){
			// Only position 0 counts as the up entry, so a ".." anywhere else is shown as a plain
			// name with a folder or file icon.
			if((0 == position) && myFile.getName().equals("..")){
				parrent = true;
				Spannable wordtoSpan = new SpannableString("<<UP>>");
				// The span covers indexes 0 to 6, all six characters of "<<UP>>"; 0xFF0099DD is an
				// opaque ARGB color.
				wordtoSpan.setSpan(new ForegroundColorSpan(0xFF0099DD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_name.setText(wordtoSpan);
			}else{
				// Lower-casing makes the match case-insensitive, so "Book.CHM" is painted yellow
				// too.
				if(myFile.getName().toLowerCase().endsWith(".chm")){
					Spannable wordtoSpan = new SpannableString(myFile.getName());
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, myFile.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv_name.setText(wordtoSpan);
				}else{
					tv_name.setText(myFile.getName());
				}
			}
		}
		
		ImageView img = (ImageView)v.findViewById(R.id.img_menu);
		if(null != img){
			if(parrent){
				img.setImageResource(R.drawable.empty);
			} else if(myFile.isDirectory()){
				img.setImageResource(R.drawable.folder_ico);
			}else{
				img.setImageResource(R.drawable.file_ico);
			}
		}
		return v;
	}
}
