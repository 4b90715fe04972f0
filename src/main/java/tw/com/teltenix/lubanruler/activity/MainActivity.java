/*
 * Drives a measuring screen: a RulerView holds the value and reports changes, and this activity
 * mirrors them into a text field, a two-reading label and two labels looked up from lesson groups
 * loaded from JSON assets. Input flows both ways: typing in the field moves the ruler, while the
 * step buttons and the unit toggle move the ruler and rewrite the field. The ignoreTextChange flag
 * makes the text watcher skip those rewrites so they do not echo back into the ruler. A free cap
 * limits the ruler until a license is saved, either found at startup or written after a purchase
 * through BillingHelper. Touch handling tints pressed views and counts active presses, which
 * onClick uses to drop clicks, and clickLocked keeps screens from being launched twice until
 * onResume.
 */
package tw.com.teltenix.lubanruler.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.teltenix.lubanruler.R;
import tw.com.teltenix.lubanruler.util.AssetReader;
import tw.com.teltenix.lubanruler.util.LicenseUtil;
import tw.com.teltenix.lubanruler.billing.BillingHelper;
import tw.com.teltenix.lubanruler.billing.Purchase;
import tw.com.teltenix.lubanruler.model.LessonGroup;
import tw.com.teltenix.lubanruler.model.LessonItem;
import tw.com.teltenix.lubanruler.view.RulerView;
import tw.com.teltenix.lubanruler.view.TipPopup;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener {
    private Toast toast;
    private BillingHelper billing;
    /**
     * 痾 各種元件
     */
    private ImageView unitImage;
    private EditText inputEdit;
    private TextView valueText;
    private TextView lubanText;
    private TextView dinlanText;
    private ImageView freeImage;
    private RulerView ruler;
    /**
     * When true, the text watcher parses the field and moves the ruler. Code that writes the field
     * itself sets it false first; the watcher then skips that one change and sets the flag back to
     * true.
     */
    private boolean ignoreTextChange = true;

    private final String unlockProductId = "unlock";
    /**
     * Free cap in ruler units. The watcher scales it by 100/33 in mode 1, so 70 becomes 212 there.
     */
    private final int freeMaxValue = 70;
    private final int fullMaxValue = 10000000;
    /**
     * Either this or a saved license selects the full cap in the watcher and the max-length toast
     * text.
     */
    boolean purchased = false;

    /**
     * 恩 台吋 值
     */
    private double tinchValue = 0,
            /**
             * 恩 公分 值
             */
    cmValue = 0;
    /**
     * 呃 陸班 順序
     */
    private int lubanIndex = 0,
            /**
             * 呃 丁蘭 順序
             */
    dinlanIndex = 0;
    /**
     * 恩 現在直
     */
    private double currentValue = 0;
    /**
     * 恩 DecimalFormat
     */
    private DecimalFormat integerFormat = new DecimalFormat("0");
    /**
     * All three formats are switched to RoundingMode.DOWN in onCreate, so 12.349 shows as 12.34
     * and 2.9 shows as 2.
     */
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

    /**
     * 痾 按下狀態
     */
    private int pressCount;
    /**
     * Multiplies a pressed view's background by a semi-transparent dark grey; onTouch applies it
     * on down and removes it on up or cancel.
     */
    PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(Color.parseColor("#AA444444"), PorterDuff.Mode.MULTIPLY);

    /**
     * Set when a click opens another screen or the purchase flow, so repeated taps do nothing. It
     * is cleared in onResume, or at once when no activity could open the link.
     */
    private boolean clickLocked;

    /**
     * Builds lesson groups from a JSON array asset in which each object has name, description,
     * color and an items array of name/description objects. A missing asset yields an empty list,
     * and a JSONException stops parsing and returns the groups completed so far. Missing text
     * fields default to empty strings and a missing colour to black.
     */
    private ArrayList<LessonGroup> loadUnitGroups(String assetName) {
        ArrayList<LessonGroup> lessonGroups = new ArrayList<>();
        String content = AssetReader.readAsset(this, assetName);
        if (content == null) return lessonGroups;
        try {
            JSONArray groupArray = new JSONArray(content);
            for (int groupIndex = 0; groupIndex < groupArray.length(); groupIndex++) {
                JSONObject jsonGroup = groupArray.getJSONObject(groupIndex);
                LessonGroup lessonGroup = new LessonGroup();

                final ArrayList<LessonItem> items = new ArrayList<>(3);
                JSONArray itemArray = jsonGroup.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < itemArray.length(); itemIndex++) {
                    JSONObject jsonItem = itemArray.getJSONObject(itemIndex);
                    LessonItem lessonItem = new LessonItem();
                    lessonItem.setLabel(jsonItem.optString("name", ""));
                    lessonItem.setDetail(jsonItem.optString("description", ""));
                    items.add(lessonItem);
                }

                lessonGroup.setTitle(jsonGroup.optString("name", ""));
                lessonGroup.setLessons(items);
                lessonGroup.setDescription(jsonGroup.optString("description", ""));
                int color = Color.parseColor(jsonGroup.optString("color", "#000000"));
                lessonGroup.setColor(color);

                lessonGroups.add(lessonGroup);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lessonGroups;
    }

    private void startPurchase() {
        // Request code 123 is matched by billing.handleActivityResult, which onActivityResult
        // forwards to, so the flow's outcome reaches the listener below.
        billing.launchPurchaseFlow(MainActivity.this, unlockProductId, "inapp", 123, new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int result) {
                String msg = "";
                // Codes 0 and 7 both unlock: the license is saved, the ruler cap is raised to
                // fullMaxValue and the free badge is hidden. Only these two also dispose the
                // helper after the toast; other codes just show a message.
                if (result == 0 || result == 7) {
                    LicenseUtil.saveLicense(MainActivity.this);
                    msg = (result == 7) ? "已升級" : "版本升級成功";
                    ruler.setMaxValue(fullMaxValue);
                    freeImage.setVisibility(View.GONE);
                } else if (result == 1) {
                    msg = "已取消";
                } else if (result == 4) {
                    msg = "該項目目前無法購買";
                } else {
                    msg = "未知原因購買失敗";
                }
                if (result == 0 || result == 7) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    billing.dispose();
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, "");
    }

    /**
     * Runs when the purchase query finds no valid purchase. It clears any saved license so later
     * isLicensed checks fail, then restores the free cap and shows the badge again.
     */
    void applyFreeLimit() {
        LicenseUtil.clearLicense(this);
        ruler.setMaxValue(freeMaxValue);
        freeImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billing stays null when the app was already licensed at onCreate, so results then go
        // straight to the superclass. Otherwise the helper gets the first chance to consume the
        // result.
        if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops clicks while any view registered with onTouch still has a press in progress.
        if (pressCount > 0) return;
        switch (v.getId()) {
            case R.id.image_unit:
                // Clearing the flag makes the watcher skip the setText below, so the field update
                // does not loop back into the ruler. setValue is then called directly with the
                // unchanged number under the new mode.
                ignoreTextChange = false;
                // The mode alternates between 0 and 1, since (0+1)%2=1 and (1+1)%2=0; the icon
                // follows it.
                ruler.setMode((ruler.getMode() + 1) % 2);
                switch (ruler.getMode()) {
                    case 0:
                        unitImage.setBackgroundResource(R.drawable.luban_main_tinch);
                        break;
                    case 1:
                        unitImage.setBackgroundResource(R.drawable.luban_main_cm);
                        break;
                }
                inputEdit.setText(integerFormat.format(currentValue));

                ruler.setValue(currentValue);
                break;
            case R.id.button_prev:
                ignoreTextChange = false;
                // The ruler steps by its own amount and the new value is read back. That value is
                // then written to the field, truncated to an integer, without triggering the
                // watcher.
                ruler.decrement();
                currentValue = ruler.getValue();
                inputEdit.setText(integerFormat.format(currentValue));
                break;
            case R.id.button_next:
                ignoreTextChange = false;
                ruler.increment();
                currentValue = ruler.getValue();
                inputEdit.setText(integerFormat.format(currentValue));
                break;
            case R.id.image_teltenix:
                // If no app can handle the link, the lock is released at once, because no onResume
                // will follow to clear it.
                if (!clickLocked) {
                    clickLocked = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.ruler-vendor.example"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        clickLocked = false;
                    }
                }
                break;
            case R.id.image_intro:
                if (!clickLocked) {
                    clickLocked = true;
                    Intent it = new Intent(this, IntroActivity.class);
                    startActivity(it);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out_half);
                }
                break;
            case R.id.image_free:
                if (!clickLocked) {
                    clickLocked = true;
                    startPurchase();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TipPopup tip = new TipPopup(this);
        //關閉四捨五入
        integerFormat.setRoundingMode(RoundingMode.DOWN);
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        //讀取資料

        final ArrayList<LessonGroup> lubanData = loadUnitGroups("luban_detail.json");
        final ArrayList<LessonGroup> dinlanData = loadUnitGroups("dinlan_detail.json");

        //初始化view
        inputEdit = findViewById(R.id.input_assign_number);
        lubanText = findViewById(R.id.text_luban);
        dinlanText = findViewById(R.id.text_dinlan);
        ruler = findViewById(R.id.ruler);
        valueText = findViewById(R.id.value);
        unitImage = findViewById(R.id.image_unit);
        freeImage = findViewById(R.id.image_free);

        //add click listeners
        findViewById(R.id.button_prev).setOnClickListener(this);
        findViewById(R.id.button_next).setOnClickListener(this);
        unitImage.setOnClickListener(this);
        findViewById(R.id.image_teltenix).setOnClickListener(this);
        findViewById(R.id.image_intro).setOnClickListener(this);
        freeImage.setOnClickListener(this);

        //add touch listeners
        ruler.setOnTouchListener(this);
        inputEdit.setOnTouchListener(this);
        findViewById(R.id.button_prev).setOnTouchListener(this);
        findViewById(R.id.button_next).setOnTouchListener(this);
        unitImage.setOnTouchListener(this);
        findViewById(R.id.image_teltenix).setOnTouchListener(this);
        findViewById(R.id.image_intro).setOnTouchListener(this);
        freeImage.setOnTouchListener(this);
        lubanText.setOnTouchListener(this);
        dinlanText.setOnTouchListener(this);

        // 1mm 轉換 px
        final Resources resources = getResources();
        // Pixels per physical millimetre on this screen. Every ruler size below is a multiple of
        // it, so the drawn ruler keeps the same physical scale across screen densities.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, resources.getDisplayMetrics());
        //設定參數

        ruler.setComponentMargin((int) (dp * 0.5f));
        ruler.setUnitSize(dp * 2.75f);
        ruler.setTextLabelSize(dp * 2.75f);
        ruler.setTextLabelItemSize1(dp * 3.25f);
        ruler.setTextLabelItemSize2(dp * 3.0f);
        // Divider spacing is one millimetre times 100/33, split into 50 steps; the same 100/33
        // factor scales the input cap in mode 1.
        ruler.setRulerDividerDistance((float) (dp * (100d / 33d)) / 50.0f);
        ruler.setMinUnit(500);
        // Starts at the free cap; the license check at the end of onCreate raises it when a
        // license is already saved.
        ruler.setMaxValue(freeMaxValue);
        ruler.setLubanData(lubanData);
        ruler.setDinLanData(dinlanData);

        //設定監聽器
        ruler.setOnLimitedListener(new RulerView.OnLimitedListener() {
            @Override
            public void onLimitReached() {
                // Cancelling the previous toast stops repeated limit hits from queueing a backlog
                // of messages. The text tells whether the full cap or the free cap was hit.
                if (toast != null) toast.cancel();
                toast = (LicenseUtil.isLicensed(MainActivity.this) || purchased)
                        ? Toast.makeText(MainActivity.this, R.string.tip_length_limit_max, Toast.LENGTH_LONG)
                        : Toast.makeText(MainActivity.this, R.string.tip_length_limit, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        ruler.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChanged(double tinch, double cm, int lubanIndex, int dinlanIndex) {
                tinchValue = tinch;
                cmValue = cm;
                MainActivity.this.lubanIndex = lubanIndex;
                MainActivity.this.dinlanIndex = dinlanIndex;
                // Both readings are truncated rather than rounded, two decimals for the first and
                // three for the second, e.g. 3.14159 shows as 3.14 and 3.141.
                String msg = "\u53F0\u540B: " + twoDecimalFormat.format(tinchValue) +
                        " \u516C\u5206: " + threeDecimalFormat.format(cmValue);
                valueText.setText(msg);
                // An index picks group (index/4)%8 and item index%4, so luban index 13 gives group
                // 3, item 1. The dinlan lookup uses 10 groups, so 45 gives group 1, item 1. Both
                // lists must hold that many groups with four items each, or get throws.
                String lubanStr = lubanData.get((lubanIndex / 4) % 8).getLessons().get((lubanIndex % 4)).getLabel();
                String dinlanStr = dinlanData.get((dinlanIndex / 4) % 10).getLessons().get((dinlanIndex % 4)).getLabel();
                lubanText.setText(lubanStr);
                dinlanText.setText(dinlanStr);
                lubanText.setTextColor(lubanData.get((lubanIndex / 4) % 8).getColor());
                dinlanText.setTextColor(dinlanData.get((dinlanIndex / 4) % 10).getColor());

                // currentValue tracks whichever reading matches the mode, and the buttons, unit
                // toggle and watcher all rely on it.
                if (ruler.getMode() == 0) {
                    currentValue = tinch;
                } else if (ruler.getMode() == 1) {
                    currentValue = cm;
                }
            }
        });


        // Queued to run later on the UI thread, forcing one more layout pass of the ruler.
        ruler.post(new Runnable() {
            @Override
            public void run() {
                ruler.requestLayout();
            }
        });
        //設定監聽器
        lubanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the indexes last stored by onValueChanged, so the popup describes the
                // entry the label currently shows.
                LessonGroup lessonGroup = lubanData.get((lubanIndex / 4) % 8);
                LessonItem  lessonItem  = lessonGroup.getLessons().get(lubanIndex % 4);
                TipPopup tip = new TipPopup(getApplicationContext());
                tip.show(lubanText, lessonGroup, lessonItem);
            }
        });
//設定監聽器
        dinlanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonGroup lessonGroup = dinlanData.get((dinlanIndex / 4) % 10);
                LessonItem  lessonItem  = lessonGroup.getLessons().get(dinlanIndex % 4);
                TipPopup tip = new TipPopup(getApplicationContext());
                tip.show(dinlanText, lessonGroup, lessonItem);
            }
        });
        //首次佈局後歸零
        ruler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this run only once, after the first layout. Below
                // API 16 the older removal method is used, because the newer one does not exist
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ruler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    ruler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Resets the ruler to zero once it has been laid out.
                ruler.setValue(0);

            }
        });
        //輸入數值時同步尺規
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the flag is true are applied. A programmatic setText that
                // cleared the flag is skipped here, and the flag is restored for the next change.
                if (ignoreTextChange) {
                    if (s.length() > 0) {
                        // Parses the whole field; an empty field is ignored and the ruler keeps
                        // its value.
                        currentValue = Double.parseDouble(inputEdit.getText().toString());
                        // The cap is the full or free limit, scaled by 100/33 in mode 1 and
                        // truncated. For example, free in mode 1 gives (int)(70*3.0303)=212.
                        int maxValue = (int) ((LicenseUtil.isLicensed(MainActivity.this) || purchased ? fullMaxValue : freeMaxValue) * ((ruler.getMode() == 1) ? (100.0 / 33.0) : 1));
                        if (maxValue != 0 && currentValue > maxValue) {
                            currentValue = maxValue;
                            // Rewriting the field with the cap re-enters this watcher with the
                            // flag still true. The second pass parses 212, finds it within range
                            // and calls setValue, so typing 300 ends with the ruler at 212.
                            inputEdit.setText(integerFormat.format(currentValue));
                        } else {
                            // Negative values are clamped to zero before they reach the ruler.
                            if (currentValue < 0) currentValue = 0;
                            ruler.setValue(currentValue);
                        }
                    }
                } else {
                    ignoreTextChange = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A saved license unlocks immediately and no BillingHelper is created. Otherwise the
        // helper is set up and its purchase query decides whether the free limit is applied.
        if (LicenseUtil.isLicensed(this) || purchased) {
            ruler.setMaxValue(fullMaxValue);
            freeImage.setVisibility(View.GONE);
        } else {
            //查詢購買紀錄，無有效購買則限制長度
            billing = new BillingHelper(this);
            billing.enableDebugLogging(false);
            billing.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished() {
                    billing.queryPurchases(new BillingHelper.InventoryListener() {
                        @Override
                        public void onQueryFinished(List<Purchase> purchases) {
                            // The free limit is applied when there are no purchases or when any
                            // purchase's state is not 0. The loop stops at the first such
                            // purchase, since applyFreeLimit needs to run only once.
                            if (purchases.size() == 0) {
                                applyFreeLimit();
                            } else {
                                for (Purchase pur: purchases) {
                                    if (pur.getPurchaseState() != 0) {
                                        applyFreeLimit();
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the click lock on returning from a launched screen, so those controls respond
        // again.
        clickLocked = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits. Secondary-pointer actions match no case, so each
        // view adds one to pressCount on its first down and removes one on up or cancel.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ++pressCount;
                // The ruler and the text field are counted but never tinted. Other views tint
                // their own background or, if they have none and are a ViewGroup, their first
                // child's background.
                if (v != ruler && v != inputEdit) {
                    if (v.getBackground() != null)
                        v.getBackground().setColorFilter(pressedFilter);
                    else if (v instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) v;
                        if (vg.getChildAt(0).getBackground() != null)
                            vg.getChildAt(0).getBackground().setColorFilter(pressedFilter);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                --pressCount;
                if (v != ruler && v != inputEdit) {
                    if (v.getBackground() != null)
                        v.getBackground().setColorFilter(null);
                    else if (v instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) v;
                        if (vg.getChildAt(0).getBackground() != null)
                            vg.getChildAt(0).getBackground().setColorFilter(null);
                    }
                }
                break;
        }
        // Returning false leaves the event to the view itself, so clicks, ruler dragging and text
        // editing still work.
        return false;
    }
}
