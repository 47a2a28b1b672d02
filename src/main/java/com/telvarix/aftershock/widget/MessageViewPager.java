/*
 * Shows a short hint when the user drags past the first or last message page, while leaving paging
 * to the base pager. The start X is recorded on press, and later moves are measured against it. A
 * rightward drag on page 0 or a leftward drag on the last page shows a toast through the
 * listener's activity. A per-gesture flag limits this to one toast per gesture.
 */
package com.telvarix.aftershock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.telvarix.aftershock.R;

import unnamed.BaseActivity;
import unnamed.BasePageAdapter;
import unnamed.BasePager;
import unnamed.EdgeSwipeHandler;
import unnamed.EdgeSwipeListener;
import unnamed.MessagePageAdapter;

public final class MessageViewPager extends BasePager {
    public float startX;
    // Set once the edge toast was shown for the current gesture
    public boolean messageShown;
    /**
     * Minimum horizontal travel in touch coordinates: start 100 and x 108 gives 8, which is
     * ignored, while x 115 gives 15, which acts.
     */
    public final int swipeThreshold = 10;
    public EdgeSwipeListener listener;

    public final EdgeSwipeListener getMListener() {
        return this.listener;
    }

    public MessageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setMListener(EdgeSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch(ev.getAction()) {
            // Action 0 is a press, which starts a new gesture and rearms the hint.
            case 0:
                this.startX = x;
                this.messageShown = false;
                break;
            // Action 2 is a move; other actions change no state.
            case 2:
                // Swiping past the first or last page shows a hint once per gesture
                if (Math.abs(this.startX - x) > (float)this.swipeThreshold)
                    if (this.startX < x && this.getCurrentItem() == 0) {
                        if (!this.messageShown) {
                            EdgeSwipeListener current = this.listener;
                            if (current != null) {
                                // The listener must be an EdgeSwipeHandler, and its activity
                                // supplies the context and string; duration 0 is the short toast
                                // length.
                                BaseActivity activity = ((EdgeSwipeHandler)current).activity;
                                Toast.makeText(activity, activity.getResources().getString(R.string.first_message), 0).show();
                            }

                            // Set even with no listener, so later moves in this gesture skip the
                            // check.
                            this.messageShown = true;
                        }
                    } else if (this.startX > x) {
                        int currentItem = this.getCurrentItem();
                        BasePageAdapter adapter = this.getAdapter();
                        // The adapter must be a MessagePageAdapter; only the last index, count -
                        // 1, triggers the hint.
                        if (currentItem == ((MessagePageAdapter)adapter).count - 1 && !this.messageShown) {
                            EdgeSwipeListener current = this.listener;
                            if (current != null) {
                                BaseActivity activity = ((EdgeSwipeHandler)current).activity;
                                Toast.makeText(activity, activity.getResources().getString(R.string.last_message), 0).show();
                            }

                            this.messageShown = true;
                        }
                    }
        }

        // Always defers to the base pager, so the hint never changes what gets intercepted.
        return super.onInterceptTouchEvent(ev);
    }
}
