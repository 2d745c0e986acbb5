/*
 * Counts resetCounter down in 10 ms steps, then clears multiTouch and the swipe callback's
 * multi-touch flag. Example: a counter of 500 gives 51 sleeps, about 510 ms.
 */
package com.valravo;

class TouchResetThread extends Thread {
    final ItemTouchListener touchListener;

    TouchResetThread(ItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        try {
            do {
                sleep(10);
            } while (touchListener.resetCounter.getAndAdd(-10) > 0);
        } catch (InterruptedException ignored) {
        }
        touchListener.multiTouch.set(false);
        if (touchListener.adapter.swipeCallback != null)
            touchListener.adapter.swipeCallback.setMultiTouchActive(false);
    }
}
