/*
 * Shows a drop-down list under either the menu button or a spinner-like TextView, choosing one of
 * three subclasses by API level. createInstance builds that subclass by reflection, then posts a
 * shared runnable that calls its show 100 ms later. Subclasses size the list with getWidth and
 * register this class as the dismiss listener. The static timestamp m_lastShow blocks a second
 * popup within 3 seconds, and dismissing the popup clears it.
 */
package com.pelnelin.chmshelf.bridge;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnelin.chmshelf.R;
import com.pelnelin.chmshelf.notifications.IActivityMenuBar;

/**
 * layer to work with different versions of popup menu
 *
 */
public abstract class GenericPopupMenu implements PopupWindow.OnDismissListener {
    /**
     * Subclasses build, style and display the list; indent is a horizontal shift that only the
     * pre-level-7 subclass uses.
     */
    protected abstract void show(View anchor, OnItemClickListener itemSelected,
                                 IActivityMenuBar mCallback, final int indent);

    static final int DIVIDER_COLOR = 0xFF707070;

    /**
     * Time of the last accepted createInstance call in milliseconds; 0 means no popup is pending
     * or open.
     */
    static long m_lastShow = 0;

    @Override
    public void onDismiss(){
        // Clearing the timestamp lets the next createInstance run right away instead of waiting
        // out the 3-second guard.
        m_lastShow = 0;
    }

    /**
     * Returns 200 when anchor is null. For the menu button it returns the measured width of a
     * fixed sample string, or 200 if the callback has no paint. Otherwise it starts from the
     * anchor width and widens to fit the widest title plus 24, capped at getSpinnerMaxWidth.
     * Example: anchor 100, a title 150 wide, cap 160 gives 160. With an empty adapter the anchor
     * width is returned uncapped.
     */
    protected int getWidth(View anchor, IActivityMenuBar mCallback){
        int w = 200;
        if (anchor!=null){
            Rect bounds = new Rect();
            if (anchor.getId()==R.id.imageButton_Menu){
                TextPaint pa = mCallback.getTextPaint();
                if (pa!=null){
                    pa.getTextBounds("ORIENTATION ORIENT", 0, "ORIENTATION ORIENT".length(), bounds);
                    w = bounds.width();
                }
            }else{
                Paint pa = ((TextView)anchor).getPaint();
                ListAdapter sa = mCallback.getSpinnerAdapter();
                w = anchor.getWidth();
                int maxw = mCallback.getSpinnerMaxWidth();
                for (int k = 0; k<sa.getCount(); k++){
                    char[] c = mCallback.getTitle(k);
                    pa.getTextBounds(c, 0, c.length, bounds);
                    w = Math.max(w , bounds.width() + 24); // 24 for image
                    if (maxw<w) w = maxw;
                }
            }
        }
        return w;
    }

    private static ShowPopupDelayedAction showAct = null;

    /**
     * One runnable is reused for every call, so each call overwrites its fields before posting it.
     */
    private static class ShowPopupDelayedAction implements Runnable{
        GenericPopupMenu popup;
        View anchor; OnItemClickListener itemSelected; IActivityMenuBar mCallback;
        int indent;

        @Override
        public void run() {
            popup.show(anchor, itemSelected,mCallback, indent);
        }
    }

    public static void createInstance(View anchor, OnItemClickListener itemSelected,
                                      IActivityMenuBar mCallback, final int indent){
        GenericPopupMenu popup;

        long now = System.currentTimeMillis();
        // Example: last show at 1000 and now 2500 means 4000 > 2500 and 1000 < 2500, so the call
        // is ignored. A timestamp of 0 or a clock that moved backwards lets the call through.
        if (m_lastShow + 3000 > now && m_lastShow < now) return; // do not allow to show twice in 3 sec
        m_lastShow = now;

        String clazzName = "com.pelnelin.chmshelf.bridge.GenericPopupMenuPreEclair_MR1";
        // Level 11 and up uses GenericPopupMenuPostHC, levels 7 to 10 use
        // GenericPopupMenuPostEclair_MR1, and anything lower uses GenericPopupMenuPreEclair_MR1.
        if (Build.VERSION.SDK_INT >= 11) clazzName = "com.pelnelin.chmshelf.bridge.GenericPopupMenuPostHC";
        else if (Build.VERSION.SDK_INT >= 7) clazzName = "com.pelnelin.chmshelf.bridge.GenericPopupMenuPostEclair_MR1";
        try {
            popup = (GenericPopupMenu)(Class.forName(clazzName).newInstance());
        } catch (Exception e) { throw new UnsupportedOperationException(e); }

        if (showAct==null) showAct = new ShowPopupDelayedAction();
        showAct.popup = popup;
        showAct.anchor = anchor; showAct.itemSelected = itemSelected;
        showAct.mCallback = mCallback; showAct.indent = indent;
        // Showing is deferred by 100 ms and runs on the anchor's UI thread.
        anchor.postDelayed(showAct, 100);
    }
}
