/*
 * Renders File entries as book rows. ArrayAdapter inflates books_list_item, then getView fills
 * whichever of the size, name, underlined caption and parent-folder views the layout contains,
 * skipping any that are missing.
 */
package com.pelnelin.chmshelf;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;
import java.util.List;

public final class AdapterFiles extends ArrayAdapter<File> {
	
	public AdapterFiles(Context context,
			List<File> objects) {
        // we need to say which textview to be used as place for data
        super(context, R.layout.books_list_item, R.id.tv_file_item, objects);
    }
	/**
	 * One builder shared by every instance, cleared with setLength(0) before each text is built in
	 * it.
	 */
	final static StringBuilder sb = new StringBuilder();
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
	 
		if (v != null) {
			final File myFile = getItem(position);
			if (myFile != null) {
				TextView tv = (TextView) v.findViewById(R.id.tv_size);
				if (tv != null) {
					long len = myFile.length();
					tv.setText(Utils.fileSizeToCharSequence(len, Utils.FILE_SIZE_FORMAT_AUTO_NODEC));
				}
				tv = (TextView) v.findViewById(R.id.tv_file_item);
				if(null != tv){
					sb.setLength(0);
					sb.append(myFile.getName());
					// strip the 4-character extension
					sb.setLength(sb.length() - 4);
					tv.setText(sb.toString());
				}
				tv = (TextView) v.findViewById(R.id.tvBook_item_caption);
				if(null != tv){
					sb.setLength(0);
					// Wraps the name without its extension as "<U>manual</U>", which Html.fromHtml
					// renders underlined.
					sb.insert(0, startTag);
					sb.append(myFile.getName());
					sb.setLength(sb.length() - 4);
					sb.append(endTag);
					tv.setText(Html.fromHtml(sb.toString()));
				}
				tv = (TextView) v.findViewById(R.id.tv_location);
				if(null != tv){
					sb.setLength(0);
					sb.append(myFile.getParent());
					tv.setText(sb);
				}
			}
		}

		return v;
	}
	private final static char[] startTag = {'<','U','>'};
	private final static char[] endTag = {'<','/','U','>'};
}
