/*
 * Tests RulerView on its own, with no layout. It sets 500 pixels per unit and a limit of 70, and
 * counts limit callbacks in a field. drag feeds DOWN, MOVE and UP straight into onTouchEvent, one
 * second apart, so a drag of 500 pixels rightward is −1 unit and one of 500 pixels leftward is +1.
 */
package tw.com.teltenix.lubanruler.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulerViewTest {

    private RulerView ruler;
    private int limitCalls;

    @Before
    public void setUp() {
        ruler = new RulerView(RuntimeEnvironment.getApplication());
        ruler.setMinUnit(500);
        ruler.setMaxValue(70);
        ruler.setOnLimitedListener(new RulerView.OnLimitedListener() {
            @Override
            public void onLimitReached() {
                limitCalls++;
            }
        });
    }

    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        ruler.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 0, 0));
        ruler.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, toX, 0, 0));
        ruler.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, toX, 0, 0));
    }

    @Test
    public void dragIsKeptWithinZeroAndTheLimit() {
        // This rightward drag from 0 would give −1 but stops at 0.
        drag(100, 600);
        assertEquals(0, ruler.getValue(), 0);

        ruler.setValue(69.5);
        // A drag of 900 pixels would add 1.8, taking 69.5 to 71.3, which is capped at 70.
        drag(900, 0);
        assertEquals(70, ruler.getValue(), 1e-9);
        assertEquals(2, limitCalls);

        // A 250-pixel rightward drag takes 0.5 off, giving 69.5.
        drag(100, 350);
        assertEquals(69.5, ruler.getValue(), 1e-9);
    }

    @Test
    public void setValueReadsCentimetresInModeOneIgnoresNegativeAndCapsAtTheLimit() {
        ruler.setMode(1);
        // In mode 1 the value is read in centimetres, and getValue answers in the current mode's
        // unit: 33 cm × 0.33 = 10.89 tai-inch.
        ruler.setValue(33);
        assertEquals(33, ruler.getValue(), 1e-9);
        ruler.setMode(0);
        assertEquals(10.89, ruler.getValue(), 1e-9);

        // A negative value is ignored, not clamped, so 10.89 stays.
        ruler.setValue(-5);
        assertEquals(10.89, ruler.getValue(), 1e-9);

        // 100 is over the limit of 70, so it is capped and fires the limit callback once.
        ruler.setValue(100);
        assertEquals(70, ruler.getValue(), 1e-9);
        assertEquals(1, limitCalls);

        // Raising the limit lets a value equal to the new limit through unchanged.
        ruler.setMaxValue(10000000);
        ruler.setValue(10000000);
        assertEquals(10000000, ruler.getValue(), 1e-9);
    }
}
