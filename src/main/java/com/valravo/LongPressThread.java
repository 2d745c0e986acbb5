/*
 * Confirms a long press in the background: run waits in 100 ms steps for up to timeout while its
 * event is still the listener's latest. For example, a timeout of 800 ms allows at most 8 sleeps.
 * It then rechecks the same conditions the listener uses in-line and, if they hold, posts
 * onLongPressConfirmed to the handler. That method reports onItemLongPressed without requiring a
 * pointer count of 1 and then resets the adapter's counters.
 */
package com.valravo;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

class LongPressThread extends Thread {
    final MotionEvent event;
    final View view;
    final ItemTouchListener touchListener;
    final int timeout;
    final Handler handler;

    LongPressThread(ItemTouchListener touchListener, int timeout, MotionEvent event, final View view, Handler handler) {
        this.touchListener = touchListener;
        this.timeout = timeout;
        this.event = event;
        this.view = view;
        this.handler = handler;
    }
    private void onLongPressConfirmed(View v, ItemListAdapter.ItemViewHolder holder) {
        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        v.setPressed(false);
        if (touchListener.adapter.enabled && touchListener.adapter.listener != null) {
            int index = holder.getAdapterPosition();
            if (index >= 0 && index < touchListener.adapter.visibleItems.size()) {
                touchListener.adapter.listener.onItemLongPressed(touchListener.adapter.getItem(index), index);
            }
        }
        touchListener.adapter.multiTouchActive = false;
        touchListener.adapter.pointerCount.set(0);
    }
    @Override
    public void run() {
        int remaining = timeout;
        // Any newer event stored by onTouch ends the wait early, and the check below then rejects
        // it.
        while (remaining > 0 && touchListener.lastEvent.equals(event)) {
            try {
                sleep(100);
            } catch (InterruptedException ignored) {
            }
            remaining -= 100;
        }
        if (!touchListener.multiTouch.get() && !touchListener.adapter.multiTouchActive && event.getPointerCount() == 1 && (System.currentTimeMillis() - touchListener.downTime >= timeout) && event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP && view.isPressed() && touchListener.lastEvent.equals(event)) {
            handler.post(() -> onLongPressConfirmed(view, touchListener.holder));
        }
    }
}
