/*
 * Checks IntroActivity under Robolectric. Every check goes through start, which builds a fresh,
 * fully set-up activity each time. Results are read back from the view tree, from the finishing
 * flag and pending transition animations, from the back button's background colour filter, and
 * from the shadow's queue of started intents.
 */
package tw.com.teltenix.lubanruler.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.teltenix.lubanruler.R;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private IntroActivity start() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    @Test
    public void listsEveryQuestionAndAnswer() {
        LinearLayout list = start().findViewById(R.id.layout_qa_list);
        // The first child is a question and the last is an answer, so questions and answers sit in
        // the list as plain TextViews in one sequence.
        assertEquals(8, list.getChildCount());
        assertEquals("魯班尺怎麼看？", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("點選畫面下方的魯班或丁蘭文字，就會顯示該字的說明。",
                ((TextView) list.getChildAt(7)).getText().toString());
    }

    @Test
    public void backButtonAndBackKeyCloseWithTheAnimations() {
        IntroActivity activity = start();
        activity.findViewById(R.id.image_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.fade_in_half, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_to_bottom, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        activity = start();
        // The back-key path is checked only for its exit animation, while the button path above
        // also checks the enter animation.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_out_to_bottom, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void heldButtonIsDarkenedAndBlocksClicks() {
        IntroActivity activity = start();
        View back = activity.findViewById(R.id.image_back);
        // A DOWN at (5,5) falls inside the button, so it counts as a press. While the button is
        // held, the darkening filter is on and a click must not finish the activity.
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(activity.pressedFilter, back.getBackground().getColorFilter());
        back.performClick();
        assertFalse(activity.isFinishing());

        // CANCEL ends the press like an UP would: the filter is cleared and clicks work again.
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertNull(back.getBackground().getColorFilter());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailButtonStartsAMailto() {
        IntroActivity activity = start();
        activity.findViewById(R.id.image_sent_to).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());

        // With this flag on, startActivity throws when nothing can handle the intent, and
        // Robolectric has no mail app. The second click passes only if the activity handles that
        // failure and stays open.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.image_sent_to).performClick();
        assertFalse(activity.isFinishing());
    }
}
