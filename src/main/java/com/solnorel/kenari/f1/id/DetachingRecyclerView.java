/*
 * A RecyclerView that, after the normal detach handling, swaps in a null adapter and asks
 * swapAdapter to remove and recycle the views it holds, so a list taken off the window keeps
 * neither its adapter nor its item views.
 */
package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its Adapter every time it is detached from the View hierarchy.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Called after super so the base class finishes its own detach work first; a view attached
        // again later shows nothing until an adapter is set again.
        this.swapAdapter(null, true);
    }
}
