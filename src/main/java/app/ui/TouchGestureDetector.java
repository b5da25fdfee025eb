/*
 * Turns a stream of touch events into press, long press, drag, scroll, tap, fling and release
 * callbacks on one listener. ACTION_DOWN keeps a copy of the event and schedules a long press 400
 * ms later on the main looper. Movement past the touch slop cancels that long press and starts
 * axis-locked scrolling. Once a long press has fired, later moves become drags. ACTION_UP chooses
 * between tap, fling and release, and the flags pending, longPressed and moved carry this state
 * between events.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureDetector {

    /**
     * Boolean results mean "handled": true from onPreScroll, onScroll, onTap or onFling makes
     * onTouchEvent return true at once and skips the rest of that event's handling.
     */
    public interface GestureListener {
        void onPress(MotionEvent event);
        void onLongPress(MotionEvent event);
        void onDrag(MotionEvent downEvent, MotionEvent currentEvent);
        void onRelease(MotionEvent event);
        Boolean onPreScroll(MotionEvent downEvent, MotionEvent currentEvent);
        Boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, int axis, int delta);
        Boolean onTap(MotionEvent event);
        Boolean onFling(MotionEvent event);
    }

    /**
     * True from down until the long press fires, the finger lifts, or the gesture is cancelled.
     * The long-press runnable checks it, so a late run does nothing.
     */
    private Boolean pending = false;
    private Boolean longPressed = false;
    /**
     * Reference point for movement; it starts at the down position and moves to the current
     * position after each unhandled scroll step.
     */
    private int downX;
    private int downY;
    /**
     * Squared so distances are compared without a square root. It stays 0 if the density is 0, and
     * then any movement exceeds it.
     */
    private int touchSlopSquared = 0;
    private MotionEvent downEvent;
    private MotionEvent lastEvent;
    private int scrollAxis = 0;
    private GestureListener listener;

    private final static int AXIS_HORIZONTAL = 1;
    private final static int AXIS_VERTICAL = 2;

    private Handler handler;
    private Runnable longPressRunnable;

    public TouchGestureDetector(Context context) {
        float scaledDensity;
        // From API 34 the size of one dp is used instead of the scaledDensity field. The value
        // only decides whether the slop is read.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1,
                    context.getResources().getDisplayMetrics());
        }else{
            scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        }

        if (scaledDensity != 0) {
          ViewConfiguration configuration = ViewConfiguration.get(context);
          int touchSlop = configuration.getScaledTouchSlop();
          touchSlopSquared = touchSlop * touchSlop;
        }
    }

    private void notifyPress() {
        if(listener != null) {
            listener.onPress(lastEvent);
        }
    }

    private void notifyLongPress() {
        if(listener != null) {
            listener.onLongPress(lastEvent);
        }
    }

    private void notifyDrag(MotionEvent e) {
        if(listener != null) {
            listener.onDrag(downEvent, e);
        }
    }

    private void notifyRelease() {
        if(listener != null) {
            listener.onRelease(lastEvent);
        }
    }

    /**
     * Each notifier returns false when no listener is set, so the event counts as unhandled.
     */
    private Boolean notifyPreScroll(MotionEvent e) {
        if(listener != null) {
            return listener.onPreScroll(downEvent, e);
        }
        return false;
    }

    private Boolean notifyScroll(MotionEvent e, int axis, int delta) {
        if(listener != null) {
            return listener.onScroll(downEvent, e, axis, delta);
        }
        return false;
    }

    private Boolean notifyTap() {
        if(listener != null) {
            return listener.onTap(lastEvent);
        }
        return false;
    }

    private Boolean notifyFling() {
        if(listener != null) {
            return listener.onFling(lastEvent);
        }
        return false;
    }

    /**
     * Returns true only when a drag is delivered or a listener callback claims the event;
     * otherwise returns false.
     */
    public Boolean onTouchEvent(MotionEvent me) {
        int action = me.getAction();

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // The framework reuses the event it hands in, so a copy is kept.
                if (downEvent != null) downEvent.recycle();
                // lastEvent shares this copy until the next move or up replaces it with the
                // framework's own event.
                downEvent = lastEvent = MotionEvent.obtain(me);
                pending = true;
                longPressed = false;
                moved = false;
                scrollAxis = 0;
                downX = (int) me.getX();
                downY = (int) me.getY();
                if (longPressRunnable == null) {
                    // Created once and reused, so removeCallbacks with the same object cancels any
                    // scheduled run.
                    longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!pending) return;
                            pending = false;
                            longPressed = true;
                            notifyLongPress();
                        }
                    };
                }
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Scheduled before onPress, so the long press is already pending when the listener
                // sees the press.
                handler.postDelayed(longPressRunnable, 400);

                notifyPress();
                break;

            case MotionEvent.ACTION_MOVE:
                lastEvent = me;

                if(longPressed) {
                    notifyDrag(me);
                    return true;
                }

                if(!pending) break;

                // Example: with a touch slop of 8 px, moving 6 px right and 6 px down gives 72,
                // which is over 64. The long press is cancelled and scrolling can start. Equal
                // offsets pick the vertical axis.
                int scrollX = (int) (me.getX() - downX);
                int scrollY = (int) (me.getY() - downY);
                int scrollXSquared = scrollX * scrollX;
                int scrollYSquared = scrollY * scrollY;
                int scrollSquared = scrollXSquared + scrollYSquared;

                if(scrollSquared > touchSlopSquared) {
                    handler.removeCallbacks(longPressRunnable);
                    moved = true;
                }

                // onPreScroll sees every pending move, even within the slop, and can claim it
                // before any scroll is computed.
                if(notifyPreScroll(me)) {
                    return true;
                }

                if (scrollSquared < touchSlopSquared) break;

                if(scrollAxis == 0) {
                    if (Math.abs(scrollX) > Math.abs(scrollY)) {
                        scrollAxis = AXIS_HORIZONTAL;
                    } else {
                        scrollAxis = AXIS_VERTICAL;
                    }
                }

                // delta is the offset along the locked axis since the last reference point, so it
                // can be negative.
                Boolean scrollHandled = notifyScroll(me, scrollAxis, scrollAxis == AXIS_HORIZONTAL ? scrollX : scrollY);

                // A handled scroll keeps the old reference point, so the next delta is still
                // measured from it.
                if(scrollHandled) {
                    return true;
                }

                // measure the next move from the current position
                downX = (int) me.getX();
                downY = (int) me.getY();

                break;

            case MotionEvent.ACTION_UP:
                lastEvent = me;

                // A tap fires only if the long press never fired and movement never passed the
                // slop. Fling is then offered for any release that is still pending, including
                // after a scroll.
                if(pending) {
                    pending = false;
                    handler.removeCallbacks(longPressRunnable);
                    if(!longPressed && !moved) {
                        if(notifyTap()) {
                            return true;
                        }
                    }
                    if(notifyFling()) {
                        return true;
                    }
                }
                // Release is reported only after a long press; otherwise any scheduled long press
                // is cancelled.
                if(longPressed) {
                    notifyRelease();
                } else {
                    handler.removeCallbacks(longPressRunnable);
                }
                pending = false;
                longPressed = false;
                moved = false;
                scrollAxis = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the pending long press is dropped; the next down
                // resets the rest.
                handler.removeCallbacks(longPressRunnable);
                pending = false;
                longPressed = false;
                break;
        }

        return false;
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * Set once movement passes the slop; it blocks the tap on release until the next down or up
     * clears it.
     */
    private Boolean moved = false;

}
