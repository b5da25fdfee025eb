/*
 * Feeds synthetic MotionEvents to a TouchGestureDetector on an xxhdpi configuration and records,
 * in order, which listener callbacks fire. Tap and fling return a per-test flag, so each test
 * decides whether a tap counts as handled. The first test shows that a small move still ends in a
 * tap. The second shows that no long press fires later after a consumed tap or a cancel. The third
 * shows that scroll callbacks see the original down position even if the caller alters the down
 * event afterwards.
 */
package app.ui;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class TouchGestureDetectorTest {

    /** Records the callbacks by name; tap and fling answer as told. */
    private final List<String> calls = new ArrayList<>();
    private boolean consume;
    private float downXSeen;
    /**
     * An instance field, so each test method gets a fresh detector and listener, since JUnit
     * creates a new test instance per method.
     */
    private final TouchGestureDetector detector = new TouchGestureDetector(RuntimeEnvironment.getApplication());

    {
        detector.setListener(new TouchGestureDetector.GestureListener() {
            public void onPress(MotionEvent e) { calls.add("press"); }
            public void onLongPress(MotionEvent e) { calls.add("longPress"); }
            public void onDrag(MotionEvent d, MotionEvent e) { calls.add("drag"); }
            public void onRelease(MotionEvent e) { calls.add("release"); }
            public Boolean onPreScroll(MotionEvent d, MotionEvent e) { return false; }
            public Boolean onScroll(MotionEvent d, MotionEvent e, int axis, int delta) {
                calls.add("scroll");
                downXSeen = d.getX();
                return true;
            }
            public Boolean onTap(MotionEvent e) { calls.add("tap"); return consume; }
            public Boolean onFling(MotionEvent e) { calls.add("fling"); return consume; }
        });
    }

    private MotionEvent send(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position vary.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        detector.onTouchEvent(e);
        return e;
    }

    private static void waitLongPress() {
        // Advances the main looper by one second of fake time, so any posted long-press callback
        // would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aShortJitterOnADenseScreenIsStillATap() {
        send(MotionEvent.ACTION_DOWN, 100, 100);
        // A 30 px move is 10 dp at xxhdpi (density 3), which the test expects to stay below the
        // drag threshold.
        send(MotionEvent.ACTION_MOVE, 130, 100);
        send(MotionEvent.ACTION_UP, 130, 100);
        // With the flag still false the tap is not consumed, and the expected sequence then also
        // includes a fling.
        assertEquals(List.of("press", "tap", "fling"), calls);
    }

    @Test
    public void noLongPressAfterAConsumedTapOrACancel() {
        consume = true;
        send(MotionEvent.ACTION_DOWN, 100, 100);
        send(MotionEvent.ACTION_UP, 100, 100);
        waitLongPress();
        assertEquals(List.of("press", "tap"), calls);

        calls.clear();
        send(MotionEvent.ACTION_DOWN, 100, 100);
        send(MotionEvent.ACTION_CANCEL, 100, 100);
        waitLongPress();
        assertEquals(List.of("press"), calls);
    }

    @Test
    public void scrollsSeeTheDownPositionEvenWhenTheEventIsReused() {
        MotionEvent down = send(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving the caller's down event to 900 after dispatch must not change what the scroll
        // reports; the expected 100 shows the detector kept its own down position.
        down.setLocation(900, 900);
        send(MotionEvent.ACTION_MOVE, 300, 100);
        assertEquals(List.of("press", "scroll"), calls);
        assertEquals(100f, downXSeen, 0f);
    }
}
