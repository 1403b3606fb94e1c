package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's pager. A page asked for before the adapter can show it is kept in
 * pendingSelection and shown once an adapter is set; a page selection clears it.
 */
public class PhotoViewPager extends ViewPager {
    Integer pendingSelection;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPage(int position, boolean smooth) {
        PagerAdapter adapter = getAdapter();
        if ((adapter != null) && (position >= 0) && (position < adapter.getCount())) {
            pendingSelection = null;
            setCurrentItem(position, smooth);
        } else {
            pendingSelection = position;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (pendingSelection != null) {
            showPage(pendingSelection, false);
        }
    }
}
