/*
 * A RecyclerView that empties itself whenever it leaves the window; its three constructors pass
 * straight through to RecyclerView.
 */
package com.mivorio.dev893577.app1067198;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * After a detach the adapter stays null, so a view that is attached again shows nothing until
     * an adapter is set anew.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter when detached so its views get recycled.
        swapAdapter(null, true);
    }
}
