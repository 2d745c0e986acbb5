/*
 * Handles raw touches on one list row: it counts pointers in the adapter's shared pointerCount and
 * lets only the row that owns the current touch (activeTouchPosition) report gestures. With an
 * ItemActionListener, a second finger landing on a pressed row reports onSecondFingerLeft or
 * onSecondFingerRight. A long press is reported either here, on a later event of the same touch,
 * or by a LongPressThread started on the first down. When a touch that went multi-touch ends, a
 * TouchResetThread clears the multi-touch flag after a delay. The AtomicBoolean and AtomicInteger
 * passed in are created per holder in onCreateViewHolder, where the click listener also reads the
 * same multiTouch flag.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import com.valravo.settings.SettingsHelper;
import com.valravo.listitem.NodeView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class ItemTouchListener implements View.OnTouchListener {

    final ItemListAdapter adapter;
    final AtomicBoolean multiTouch;
    final ItemListAdapter.ItemViewHolder holder;
    /**
     * Milliseconds left before TouchResetThread clears multiTouch, counted down in steps of 10.
     */
    final AtomicInteger resetCounter;
    private Thread resetThread;
    private Thread longPressThread;
    /**
     * Wall-clock time of the last ACTION_DOWN, read by LongPressThread to check that the full
     * timeout has passed.
     */
    volatile long downTime;
    volatile MotionEvent lastEvent;

    ItemTouchListener(ItemListAdapter adapter, AtomicBoolean multiTouch, ItemListAdapter.ItemViewHolder holder, AtomicInteger resetCounter) {
        this.adapter = adapter;
        this.multiTouch = multiTouch;
        this.holder = holder;
        this.resetCounter = resetCounter;
        this.resetThread = null;
        this.longPressThread = null;
        this.downTime = 0;
        this.lastEvent = null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public synchronized boolean onTouch(final View v, MotionEvent event) {
        // LongPressThread compares against this to notice that a newer event has arrived. A copy,
        // because the framework recycles the event after dispatch.
        lastEvent = MotionEvent.obtain(event);
        int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        if (adapter.listener instanceof ItemListAdapter.ItemActionListener) {
            // Example: a platform timeout of 400 ms becomes 800 ms, both for the in-line check
            // below and for LongPressThread.
            longPressTimeout *= 2;
        }
        // Created on the thread that delivers touches, so LongPressThread posts its confirmation
        // back onto that thread.
        Handler handler = new Handler();
        boolean handled = false;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_DOWN) {
            // At most one waiting thread per listener; a running one stops waiting on its own once
            // lastEvent no longer matches its event.
            if (this.longPressThread == null || !this.longPressThread.isAlive()) {
                this.longPressThread = new LongPressThread(this, longPressTimeout, lastEvent, v, handler);
                this.longPressThread.start();
            }
            adapter.multiTouchActive = adapter.pointerCount.incrementAndGet() > 1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Clamped so that an up without a counted down cannot leave the count negative.
            if (adapter.pointerCount.decrementAndGet() < 0)
                adapter.pointerCount.set(0);
        }
        // Rows that do not own the current touch only update the pointer count above and the
        // release handling below.
        if (adapter.activeTouchPosition == -1 || adapter.activeTouchPosition == holder.getAdapterPosition()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                adapter.activeTouchPosition = holder.getAdapterPosition();
            }
            if (adapter.listener instanceof ItemListAdapter.ItemActionListener) {
                // Once set, multiTouch stays true until TouchResetThread clears it, which blocks
                // taps and long presses on this row.
                if (!multiTouch.get() && event.getPointerCount() > 1) {
                    multiTouch.set(true);
                    if (adapter.swipeCallback != null)
                        adapter.swipeCallback.setMultiTouchActive(true);
                }
                // Only the moment the second finger lands counts, and only while the row is still
                // pressed.
                if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && adapter.enabled && adapter.listener != null && v.isPressed()) {
                    int index = holder.getAdapterPosition();
                    int existingPointer = event.getPointerCount() - 1;
                    int newPointer;
                    // getActionIndex is the index of the finger that just landed. Example: action
                    // index 1 gives newPointer 1 and existingPointer 0; action index 0 gives
                    // newPointer 0 and existingPointer 1.
                    if (event.getActionIndex() == 0) {
                        newPointer = 0;
                    } else {
                        newPointer = existingPointer;
                        existingPointer = 0;
                    }
                    if (index >= 0 && index < adapter.visibleItems.size()) {
                        NodeView item = adapter.getItem(index);
                        // A new finger to the right of the existing one reports onSecondFingerRight,
                        // and to the left reports onSecondFingerLeft. Equal x reports nothing.
                        if (event.getX(existingPointer) < event.getX(newPointer)) {
                            if (((ItemListAdapter.ItemActionListener) adapter.listener).onSecondFingerRight(item, index)) {
                                item.updateView(SettingsHelper.darkMode, adapter.drawMode, SettingsHelper.getCategoriesCache(), holder.textViews);
                            }
                        } else if (event.getX(existingPointer) > event.getX(newPointer)) {
                            if (((ItemListAdapter.ItemActionListener) adapter.listener).onSecondFingerLeft(item, index)) {
                                item.updateView(SettingsHelper.darkMode, adapter.drawMode, SettingsHelper.getCategoriesCache(), holder.textViews);
                            }
                        }
                    }
                    adapter.multiTouchActive = false;
                    // Leaving the count at 2 makes performSingleTap, which needs a count of 0,
                    // skip this touch.
                    adapter.pointerCount.set(2);
                    handled = true;
                }
            } else {
                multiTouch.set(false);
            }
            // A long press can also be detected on a later event of the same touch, once longPressTimeout has
            // passed with one pointer and the view still pressed.
            if (!multiTouch.get() && !adapter.multiTouchActive && event.getPointerCount() == 1 && (System.currentTimeMillis() - downTime >= longPressTimeout) && event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP && v.isPressed()) {
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                v.setPressed(false);
                // The listener is only called when exactly one pointer is counted, although the
                // view is unpressed and the counters reset either way.
                if (adapter.pointerCount.get() == 1 && adapter.enabled && adapter.listener != null) {
                    int index = holder.getAdapterPosition();
                    if (index >= 0 && index < adapter.visibleItems.size()) {
                        adapter.listener.onItemLongPressed(adapter.getItem(index), index);
                    }
                }
                adapter.multiTouchActive = false;
                adapter.pointerCount.set(0);
                handled = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Also freed when no pointers remain, so a release seen by another row cannot leave
            // the list locked to a stale position.
            if (adapter.activeTouchPosition == holder.getAdapterPosition() || adapter.pointerCount.get() == 0)
                adapter.activeTouchPosition = -1;
            if (multiTouch.get()) {
                // A Thread can be started only once, so a new one is made when the previous one
                // has finished.
                if (this.resetThread == null || !this.resetThread.isAlive()) {
                    this.resetThread = new TouchResetThread(this);
                    this.resetThread.setPriority(Thread.MIN_PRIORITY);
                }
                // Each release restarts the countdown; a reset thread already running keeps going
                // with the refreshed value, so the flag clears only after a full timeout without
                // further releases.
                this.resetCounter.set(ViewConfiguration.getLongPressTimeout());
                if (!this.resetThread.isAlive())
                    this.resetThread.start();
            }
        }
        // False lets the view go on with its own handling, such as the click listener; true is
        // returned only after a two-finger gesture or an in-line long press.
        return handled;
    }
}
