/*
 * A RecyclerView that swaps its adapter for null when it is detached from the window, so the old
 * adapter and the views it bound are released on every detach.
 */
package com.dralerio.lagureggaeindonesia;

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

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true tells RecyclerView to remove and recycle the views it currently shows,
		// instead of keeping them for a new adapter.
		swapAdapter(null, true);
	}
}
