/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so a view taken
 * off screen no longer holds an adapter.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views as the adapter is cleared.
        swapAdapter(null, true);
    }
}
