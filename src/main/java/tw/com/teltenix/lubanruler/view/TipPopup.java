/*
 * Shows a popup centred in a window that describes a lesson group and one of its items, filling
 * one shared tip view with their titles and texts. Colours depend on the group: a black group gets
 * black text on white, and any other colour gets white text on red. Each call to show closes a
 * popup that is still open before it creates a new one, so the static popup field tracks the
 * single visible tip.
 */
package tw.com.teltenix.lubanruler.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import tw.com.teltenix.lubanruler.R;
import tw.com.teltenix.lubanruler.model.LessonGroup;
import tw.com.teltenix.lubanruler.model.LessonItem;

public class TipPopup {

    /**
     * Stored per instance, but only the constructor uses it, and only to reach the application
     * context.
     */
    private Context context;

    /**
     * Shared by every instance and inflated only once, using the application context, so it holds
     * no activity.
     */
    private static View tipView;

    private static PopupWindow popupWindow;

    public TipPopup(Context context) {
        this.context = context;
        if (tipView == null) {
            // The view is inflated without a parent, so the root's layout parameters are dropped
            // and the WRAP_CONTENT popup sizes it.
            tipView = LayoutInflater.from(this.context.getApplicationContext()).inflate(R.layout.popup_tip, null);
        }
    }

    public void show(View v, LessonGroup group, LessonItem item) {

        int textColor;
        int tipBackgroundColor = Color.WHITE;

        // Only an exact match with opaque black selects the white scheme. For example, a group
        // colour of 0xFF000000 gives black text on white, while 0xFF000001 gives white text on
        // red.
        if (group.getColor() == Color.parseColor("#000000")) {
            textColor = Color.BLACK;
        } else {
            tipBackgroundColor = Color.parseColor("#E60012");
            textColor = Color.WHITE;
        }

        // Set the title of the group tip
        CustomTextView titleGroupView = tipView.findViewById(R.id.text_tip_group_title);
        titleGroupView.setText(group.getTitle());
        titleGroupView.setTextColor(textColor);
        titleGroupView.setBackgroundColor(tipBackgroundColor);

        // Set the content of the group tip
        CustomTextView contentGroupView = tipView.findViewById(R.id.text_tip_group_content);
        contentGroupView.setText(group.getDescription());

        // Set the title of item tip
        CustomTextView titleView = tipView.findViewById(R.id.text_tip_title);
        titleView.setText(item.getLabel());
        // The item title takes the background colour as its text colour: red for non-black groups
        // and white otherwise.
        titleView.setTextColor(tipBackgroundColor);

        // Set the content of item tip
        CustomTextView contentView = tipView.findViewById(R.id.text_tip_content);
        contentView.setText(item.getDetail());


        // The single tipView can be hosted by only one window, so a popup that is still showing
        // must be dismissed before a new window wraps the same view.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow(tipView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setTouchable(true);
        // A non-null background lets outside touches dismiss the popup on older platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        // The view v only supplies the window token, and the popup is centred in that window.
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        popupWindow.update();
    }

}
