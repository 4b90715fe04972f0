/*
 * Shows a question-and-answer list read from a JSON asset, plus a back button and a mail button.
 * onCreate wires both buttons to this activity as click and touch listener. It then fills the
 * static entry list once per process through loadEntries and builds two text views per entry in
 * populateList. onTouch keeps touchDepth as a count of held buttons, and onClick acts only when
 * that count is zero. Both ways out, the back button and the system back key, use the same exit
 * animation.
 */
package tw.com.teltenix.lubanruler.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.teltenix.lubanruler.R;
import tw.com.teltenix.lubanruler.model.QaEntry;
import tw.com.teltenix.lubanruler.view.CustomTextView;
import tw.com.teltenix.lubanruler.util.AssetReader;

/**
 * Intro Activity Class
 *
 * <p>
 * This is the introduction activity of the app
 * It displays some QA.
 *
 */

public class IntroActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener {

    /* Member variables */
    private LinearLayout qaListLayout;

    /* static variables */
    private static List<QaEntry> qaEntries;

    /* Touched item count */
    private int touchDepth;

    /* Pressed overlay */
    PorterDuffColorFilter pressedFilter =
            new PorterDuffColorFilter(Color.parseColor("#AA444444"), PorterDuff.Mode.MULTIPLY);



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        View sendToButton = findViewById(R.id.image_sent_to);
        sendToButton.setOnClickListener(this);
        // The touch listener tints the button while it is pressed and updates touchDepth before
        // onClick runs.
        sendToButton.setOnTouchListener(this);
        View backButton = findViewById(R.id.image_back);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(this);

        /* Q&A */
        qaListLayout = findViewById(R.id.layout_qa_list);
        // qaEntries is static, so later instances reuse the list parsed by the first instance and
        // skip reading the asset again.
        if (null == qaEntries) {
            loadEntries("qa.json");
        }
        populateList();

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking removes the pointer index, so a second finger reports ACTION_POINTER_DOWN and
        // falls to the default case.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Only DOWN, UP and CANCEL change the count; onClick ignores clicks while it is
                // above zero.
                this.touchDepth++;
                // The button must have a background drawable here, or this call has nothing to
                // tint.
                view.getBackground().setColorFilter(pressedFilter);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.touchDepth--;
                view.getBackground().setColorFilter(null);
                break;
            }

            default:
                return false;
        }
        // Returning false lets the view run its own touch handling, which is what later delivers
        // onClick after ACTION_UP.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks while a button is still held down
        if (touchDepth > 0) {
            return;
        }
        // For example, hold back (depth 1), tap mail (depth 2, then 1 on release): that mail click
        // is dropped because the depth is still 1.
        switch (view.getId()) {
            case R.id.image_back: {
                finish();
                // The exit animation must be set right after finish so it applies to this
                // activity's closing.
                overridePendingTransition(R.anim.fade_in_half, R.anim.slide_out_to_bottom);
                break;
            }

            case R.id.image_sent_to: {
                try {
                    // With no app able to handle the mail intent, the exception is caught and
                    // logged so the activity stays open.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@contact.example")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same animation as the back button so both ways out look alike.
        overridePendingTransition(R.anim.fade_in_half, R.anim.slide_out_to_bottom);
    }

    /**
     * Pull data from static json file.
     *
     * @param filename  json file to load
     */
    private void loadEntries(String filename) {
        // The list is created before reading, so a missing asset leaves it empty rather than null,
        // and onCreate will not try again.
        qaEntries = new ArrayList<>();
        String json = AssetReader.readAsset(this, filename);
        if (null == json) {
            return;
        }

        try {
            JSONArray array = new JSONArray(json);
            int count = array.length();
            for (int i=0; i<count; i++) {
                JSONObject object = array.getJSONObject(i);
                QaEntry entry = new QaEntry();
                // optString returns an empty string when a key is missing, so a partial object
                // still adds an entry.
                entry.question = object.optString("question");
                entry.answer = object.optString("answer");
                qaEntries.add(entry);
            }
        } catch (JSONException e) {
            // Entries parsed before the bad element stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Create the QA list
     */
    void populateList() {

        int padding = getResources().getDimensionPixelSize(R.dimen.layout_padding);

        if (null == qaEntries) {
            return;
        }

        for (QaEntry entry : qaEntries) {

            CustomTextView questionView = new CustomTextView(this);
            // The padding above each question separates one pair from the one before it.
            questionView.setPadding(0,padding,0,0);
            questionView.setText(entry.question);
            questionView.setTextColor(Color.BLACK);
            questionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_size_normal));
            questionView.setTypeFace("w5.ttf");

            CustomTextView answerView = new CustomTextView(this);
            answerView.setPadding(0,5,0,0);
            answerView.setText(entry.answer);
            answerView.setTextColor(Color.BLACK);
            answerView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_size_normal));
            answerView.setTypeFace("w5.ttf");

            // The question is added before its answer, so pairs appear in JSON order.
            qaListLayout.addView(questionView);
            qaListLayout.addView(answerView);
        }

    }

}
