/*
 * Drives MainActivity end to end under Robolectric through typed input, button clicks, raw touches
 * on the ruler, popups and purchase results, and reads back the ruler, labels, toasts and started
 * intents. The worked numbers follow from 1 tai-inch being 100/33 cm, for example 7 tai-inch =
 * 21.212 cm and 4 cm = 1.32 tai-inch. Purchase outcomes come from the static billing state, which
 * resetBilling restores after each test. The licence flag lives in preferences, which Robolectric
 * clears between tests but keeps across two start calls within one test.
 */
package tw.com.teltenix.lubanruler.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tw.com.teltenix.lubanruler.R;
import tw.com.teltenix.lubanruler.billing.BillingHelper;
import tw.com.teltenix.lubanruler.billing.Purchase;
import tw.com.teltenix.lubanruler.util.LicenseUtil;
import tw.com.teltenix.lubanruler.view.RulerView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The red of lucky words and of the good group's title background.
     */
    private static final int RED = Color.parseColor("#E60012");

    private MainActivity activity;
    private RulerView ruler;

    /**
     * BillingHelper's fields are static and can outlive a test, so they go back to result 3 with
     * no owned purchases, which leaves the next test unpaid.
     */
    @After
    public void resetBilling() {
        BillingHelper.setPurchaseResult(3);
        BillingHelper.setOwnedPurchases(Collections.<Purchase>emptyList());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ruler = activity.findViewById(R.id.ruler);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private TextView textView(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return textView(id).getText().toString();
    }

    private void type(String number) {
        ((EditText) view(R.id.input_assign_number)).setText(number);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs whatever the click posted to the main looper, such as toasts and popups, before the
        // test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only x matters to the ruler's horizontal drag, so y is fixed at 10.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsZeroAndFirstItemsOfFreeVersion() {
        start();
        assertEquals(0, ruler.getValue(), 0);
        // The label shows tai-inch to two decimals and centimetres to three. Both are zero before
        // any input.
        assertEquals("台吋: 0.00 公分: 0.000", text(R.id.value));
        assertEquals("財德", text(R.id.text_luban));
        assertEquals(RED, textView(R.id.text_luban).getCurrentTextColor());
        assertEquals("福星", text(R.id.text_dinlan));
        assertEquals(RED, textView(R.id.text_dinlan).getCurrentTextColor());
        // 70 tai-inch is the limit while unlicensed.
        assertEquals(70, ruler.getMaxValue());
        assertEquals(View.VISIBLE, view(R.id.image_free).getVisibility());
    }

    @Test
    public void firstTypedNumberMovesRulerAndLabels() {
        start();
        type("7");
        assertEquals(7, ruler.getValue(), 1e-9);
        assertEquals("台吋: 7.00 公分: 21.212", text(R.id.value));
        assertEquals("大吉", text(R.id.text_luban));
        assertEquals("進寶", text(R.id.text_dinlan));

        type("2");
        assertEquals("退財", text(R.id.text_luban));
        assertEquals(Color.BLACK, textView(R.id.text_luban).getCurrentTextColor());
        assertEquals("死絕", text(R.id.text_dinlan));
        assertEquals(Color.BLACK, textView(R.id.text_dinlan).getCurrentTextColor());
    }

    @Test
    public void typedNumberIsCutToTheLimitOfEachUnitAndEmptyChangesNothing() {
        start();
        type("100");
        // Input over the limit is rewritten in the field to the limit itself, and the limit tip is
        // toasted.
        assertEquals("70", text(R.id.input_assign_number));
        assertEquals(70, ruler.getValue(), 1e-9);
        assertEquals(activity.getString(R.string.tip_length_limit), ShadowToast.getTextOfLatestToast());

        // An empty field leaves the ruler where it was rather than resetting it to zero.
        type("");
        assertEquals(70, ruler.getValue(), 1e-9);

        // In centimetre mode the free limit is 70 × 100/33 = 212.12 cm, cut to the whole number
        // 212.
        click(R.id.image_unit);
        type("300");
        assertEquals("212", text(R.id.input_assign_number));
        assertEquals(212, ruler.getValue(), 1e-9);
    }

    @Test
    public void buttonsStepOneUnitWithinZeroAndTheLimit() {
        start();
        // Stepping below zero keeps 0 but still writes "0" into the field.
        click(R.id.button_prev);
        assertEquals(0, ruler.getValue(), 0);
        assertEquals("0", text(R.id.input_assign_number));

        click(R.id.button_next);
        click(R.id.button_next);
        assertEquals(2, ruler.getValue(), 1e-9);
        assertEquals("2", text(R.id.input_assign_number));

        type("70");
        // Next at the limit stays at 70.
        click(R.id.button_next);
        assertEquals(70, ruler.getValue(), 1e-9);

        click(R.id.image_unit);
        type("5");
        // In centimetre mode a step is 1 cm, so 5 becomes 4 cm, and 4 × 0.33 gives the 1.32
        // tai-inch shown.
        click(R.id.button_prev);
        assertEquals(4, ruler.getValue(), 1e-9);
        assertEquals("台吋: 1.32 公分: 4.000", text(R.id.value));
    }

    @Test
    public void unitButtonSwitchesModeAndKeepsTheNumber() {
        start();
        type("7");
        click(R.id.image_unit);
        assertEquals(1, ruler.getMode());
        assertEquals(R.drawable.luban_main_cm,
                shadowOf(view(R.id.image_unit).getBackground()).getCreatedFromResId());
        // Switching unit keeps the typed number, not the length: 7 tai-inch becomes 7 cm, which is
        // 2.31 tai-inch. Switching back again gives 7 tai-inch.
        assertEquals("7", text(R.id.input_assign_number));
        assertEquals("台吋: 2.31 公分: 7.000", text(R.id.value));

        click(R.id.image_unit);
        assertEquals(0, ruler.getMode());
        assertEquals(R.drawable.luban_main_tinch,
                shadowOf(view(R.id.image_unit).getBackground()).getCreatedFromResId());
        assertEquals(7, ruler.getValue(), 1e-9);
    }

    @Test
    public void draggingMovesRulerAndWarnsAtTheLimit() {
        start();
        // Dragging 250 pixels leftward adds 0.5, so one unit spans 500 pixels here. A leftward
        // drag raises the value.
        touch(ruler, MotionEvent.ACTION_DOWN, 300);
        touch(ruler, MotionEvent.ACTION_MOVE, 50);
        touch(ruler, MotionEvent.ACTION_UP, 50);
        assertEquals(0.5, ruler.getValue(), 1e-9);

        type("69");
        // Dragging 900 pixels would add 1.8, giving 70.8 from 69, but the value is capped at 70
        // and the limit tip is shown.
        touch(ruler, MotionEvent.ACTION_DOWN, 900);
        touch(ruler, MotionEvent.ACTION_MOVE, 0);
        touch(ruler, MotionEvent.ACTION_UP, 0);
        assertEquals(70, ruler.getValue(), 1e-9);
        assertEquals(activity.getString(R.string.tip_length_limit), ShadowToast.getTextOfLatestToast());
    }

    private View tapForPopup(int id) {
        click(id);
        // The popup is taken as the latest one the application shadow saw, so it must have been
        // opened by the click just made.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * The texts go in order: group title, group content, tip title, tip content. The tip title's
     * text colour must equal the group title's background.
     */
    private void assertTip(View tip, int textColor, int background, String... texts) {
        int[] ids = {R.id.text_tip_group_title, R.id.text_tip_group_content, R.id.text_tip_title,
                R.id.text_tip_content};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) tip.findViewById(ids[i])).getText().toString());
        }
        TextView title = tip.findViewById(R.id.text_tip_group_title);
        assertEquals(textColor, title.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(background, ((TextView) tip.findViewById(R.id.text_tip_title)).getCurrentTextColor());
    }

    @Test
    public void lubanMeaningOfGoodGroupIsWhiteOnRed() {
        start();
        type("7");
        // Value 7 falls on a good Luban word, so its group title is white on red.
        assertTip(tapForPopup(R.id.text_luban), Color.WHITE, RED,
                "義", "義字門，主行善積德。", "大吉", "大吉大利，萬事如意。");
    }

    @Test
    public void dinlanMeaningOfIllGroupIsBlackOnWhite() {
        start();
        type("2");
        // Value 2 falls on an ill Dinglan word, so its group title is black on white.
        assertTip(tapForPopup(R.id.text_dinlan), Color.BLACK, Color.WHITE,
                "害", "害字門，主災禍纏身。", "死絕", "運勢斷絕，凡事不順。");
    }

    @Test
    public void siteButtonOpensTheMakersSite() {
        start();
        click(R.id.image_teltenix);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.ruler-vendor.example", intent.getDataString());

        // onResume is called by hand, as on returning from the browser. Then, with activity checks
        // on and no browser, the site click must not throw or stop the intro button from starting
        // IntroActivity.
        activity.onResume();
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.image_teltenix);
        click(R.id.image_intro);
        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introButtonOpensTheQuestionsScreen() {
        start();
        click(R.id.image_intro);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Starts the app with the store set to answer result, taps the badge and returns the toast. */
    private String buy(int result) {
        BillingHelper.setPurchaseResult(result);
        start();
        click(R.id.image_free);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unpaidPurchaseFailsAndKeepsTheFreeLimit() {
        // The codes follow Play Billing: 3 is billing unavailable, for which the app shows an
        // unknown-reason failure. The free limit and the unset licence stay.
        assertEquals("未知原因購買失敗", buy(3));
        assertEquals(70, ruler.getMaxValue());
        assertFalse(LicenseUtil.isLicensed(activity));
    }

    @Test
    public void cancelledAndUnavailablePurchasesSayWhy() {
        // 1 is user cancelled and 4 is item unavailable. Both keep the free badge showing.
        int[] results = {1, 4};
        String[] messages = {"已取消", "該項目目前無法購買"};
        for (int i = 0; i < results.length; i++) {
            assertEquals(messages[i], buy(results[i]));
            assertEquals(View.VISIBLE, view(R.id.image_free).getVisibility());
        }
    }

    @Test
    public void purchaseUnlocksAndLicenceOutlastsRestart() {
        // 0 is success. The limit jumps to 10000000 and the badge is hidden.
        assertEquals("版本升級成功", buy(0));
        assertEquals(10000000, ruler.getMaxValue());
        assertEquals(View.GONE, view(R.id.image_free).getVisibility());

        // The second start in the same test reads the saved licence, which shows that the unlock
        // comes from preferences rather than from the purchase callback.
        start();
        assertEquals(10000000, ruler.getMaxValue());
        assertEquals(View.GONE, view(R.id.image_free).getVisibility());
        type("20000000");
        assertEquals(10000000, ruler.getValue(), 1e-9);
        // Past the unlocked limit, a different tip string is toasted than the free one.
        assertEquals(activity.getString(R.string.tip_length_limit_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alreadyOwnedPurchaseUnlocks() {
        // 7 is item already owned, which is treated as a successful unlock and saves the licence.
        assertEquals("已升級", buy(7));
        assertTrue(LicenseUtil.isLicensed(activity));
        assertEquals(10000000, ruler.getMaxValue());
    }

    @Test
    public void purchaseNotCompletedKeepsTheFreeLimit() {
        // An owned purchase whose state is 1 rather than 0 must not unlock at startup.
        BillingHelper.setOwnedPurchases(Collections.singletonList(new Purchase(1)));
        start();
        assertEquals(70, ruler.getMaxValue());
        assertEquals(View.VISIBLE, view(R.id.image_free).getVisibility());
        assertFalse(LicenseUtil.isLicensed(activity));
    }

    @Test
    public void heldButtonIsDarkenedAndBlocksClicks() {
        start();
        View prev = view(R.id.button_prev);
        // While prev is held, clicks on another button are blocked too, so next leaves the value
        // at 0.
        touch(prev, MotionEvent.ACTION_DOWN, 5);
        assertSame(activity.pressedFilter, prev.getBackground().getColorFilter());
        click(R.id.button_next);
        assertEquals(0, ruler.getValue(), 0);

        touch(prev, MotionEvent.ACTION_UP, 5);
        assertNull(prev.getBackground().getColorFilter());
        click(R.id.button_next);
        assertEquals(1, ruler.getValue(), 1e-9);

        // A press ended by CANCEL clears the filter just as UP does, and next works again, taking
        // 1 to 2.
        touch(prev, MotionEvent.ACTION_DOWN, 5);
        touch(prev, MotionEvent.ACTION_CANCEL, 5);
        assertNull(prev.getBackground().getColorFilter());
        click(R.id.button_next);
        assertEquals(2, ruler.getValue(), 1e-9);
    }

    @Test
    public void missingOrInvalidDataGivesNoGroups() throws Exception {
        start();
        // loadUnitGroups is private, so reflection is used. Both a missing asset and a font file,
        // which is not JSON, must give an empty list rather than an exception.
        Method load = MainActivity.class.getDeclaredMethod("loadUnitGroups", String.class);
        load.setAccessible(true);
        assertTrue(((ArrayList<?>) load.invoke(activity, "missing.json")).isEmpty());
        assertTrue(((ArrayList<?>) load.invoke(activity, "w5.ttf")).isEmpty());
    }
}
