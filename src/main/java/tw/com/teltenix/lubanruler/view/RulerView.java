/*
 * Draws a horizontally scrolling ruler as a custom Android View: a numbered tick scale on top,
 * four bands of coloured, labelled blocks taken from two LessonGroup lists, and a finer numbered
 * scale at the bottom, all under a fixed centre line and arrow. A single double, position, is the
 * value under the centre line. Touch drags and Scroller flings change it through pendingDelta,
 * applyDrag and endDrag, while increment, decrement and setValue change it directly. Changes are
 * clamped at 0 and at a non-zero valueLimit, request a redraw and report through
 * notifyValueChanged. setMinUnit must derive the block steps before block data is drawn, and
 * onLayout must measure label bounds and scale the bitmaps that onDraw uses.
 */
package tw.com.teltenix.lubanruler.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.math.BigDecimal;
import java.util.ArrayList;

import tw.com.teltenix.lubanruler.R;
import tw.com.teltenix.lubanruler.model.LessonGroup;
import tw.com.teltenix.lubanruler.model.LessonItem;

/**
 * All drawing helpers are reached only from onDraw, and they share the paints, bitmaps and
 * measured bounds held in these fields, so any setter that changes those fields affects the next
 * frame.
 */
public class RulerView extends View {

    /**
     * Called from notifyValueChanged on every notification that leaves position at or past a
     * non-zero valueLimit, not only on the first crossing.
     */
    public interface OnLimitedListener {
        void onLimitReached();
    }

    /**
     * Receives the four readings that notifyValueChanged derives from position and minUnit each
     * time position is set, stepped, dragged or flung.
     */
    public interface OnValueChangeListener {
        void onValueChanged(double tinch, double cm, int lubanIndex, int dinlanIndex);
    }

    // Divisor applied to the minimum unit in mode 1 and on the bottom scale
    private final static double CM_MODE_CONV_RATIO = 3.0303030303030303;

    // Scale factors for the Luban and DinLan block sizes
    private double lubanScaleFactor = 0.4419375;
    /**
     * setMinUnit multiplies minUnit by these factors, so with minUnit 10 a sub-Luban cell spans
     * 4.419375 position units, a Luban 17.6775, a Din item 3.2 and a Din group 12.8;
     * notifyValueChanged divides position by the item sizes to get the reported indices.
     */
    private double dinLanScaleFactor = 0.32;

    // Last touch X-position
    private int lastX;

    // Offset from top where the ruler drawing starts
    private int offsetTop;

    // Scroller and minimum fling velocity threshold
    private Scroller scroller;
    /**
     * System-scaled minimum speed in pixels per second; startFling ignores any release that is
     * slower than this.
     */
    private int minFlingVelocity;

    // Bitmaps for ruler graphic parts
    private Bitmap rulerBitmap, lineBitmap, arrowBitmap, beginningBitmap;

    // Accent color for certain drawing
    private int accentColor = Color.parseColor("#AD000E");

    // Measured text bounds of the block labels
    private Rect lubanBounds = new Rect();
    /**
     * Filled by onLayout from the label paints; drawLubanBlock reads the heights to place labels,
     * and drawLubanBlocks reads them to size each band.
     */
    private Rect subLubanBounds = new Rect();
    private Rect dinBounds = new Rect();

    // Measured widths of the two-character labels
    private float subLabelWidth;
    /**
     * Measured in onLayout from a two-glyph sample and used by drawLubanBlock as the label width
     * when centring item labels.
     */
    private float dinLabelWidth;

    // List of luban block objects
    private ArrayList<LessonGroup> lubanData;
    /**
     * drawLubanBlocks indexes lubanData modulo 8 and dinLanData modulo 10 and reads four lessons
     * per group, so once set the lists need at least 8 and 10 groups respectively, each holding
     * four items.
     */
    private ArrayList<LessonGroup> dinLanData;

    // Touch state variables
    private boolean isDragging; // Is the view currently in the dragging state
    /**
     * Holds pixel differences lastX - x from touch or scroller; applyDrag and endDrag add it to
     * position as is, and the drawing code subtracts any uncommitted amount from its x offsets.
     */
    private int pendingDelta; // Pending delta value from ACTION_MOVE that hasn't been applied yet
    private VelocityTracker velocityTracker; // Velocity tracker that tracks finger velocity for flinging
    /**
     * A value of 0 means no upper bound, because every clamp first checks that valueLimit is
     * non-zero or positive.
     */
    private long valueLimit; // Maximum position, maxValue * minUnit
    /**
     * The zero mark sits on screen at viewWidth / 2 - position * rulerDividerDistance, so the
     * value under the centre line is position.
     */
    private double position = 0; // Current ruler position
    private int maxValue; // Maximum value of ruler not considering the current unit type
    /**
     * Position units per numbered segment of the top scale; initPaints sets it to 1 and setMinUnit
     * replaces it.
     */
    private int minUnit; // Minimum unit that available from ruler

    // Steps for Luban layers
    private double unitStep1; // Sub Luban step
    private double unitStep2; // Luban step
    private double unitStep3; // DinLan item step
    private double unitStep4; // DinLan step

    // Drawing parameters
    private float digitWidth;
    /**
     * Shared by every line drawn. drawTicks and drawBottomTicks leave its stroke width at 4 or 5,
     * so border and separator lines drawn afterwards use whichever width the last tick set.
     */
    private Paint rulerPaint;
    private Paint fillPaint;
    private TextPaint textPaint;
    /**
     * drawLubanBlock tells these three apart by reference identity, so they must remain distinct
     * instances.
     */
    private TextPaint lubanPaint, subLubanPaint, dinPaint;

    private float initialMargin = 0;
    /**
     * Spacing unit for label offsets and band heights; it starts at initialMargin (0), so each
     * band's height then comes only from its glyph height times 1.5.
     */
    private float componentMargin;
    private float textLabelSize;
    private float textLabelItemSize1;
    private float textLabelItemSize2;
    private float unitSize;
    /**
     * Height term of the top and bottom tick scales, each of which is baseLength + 6 *
     * componentMargin tall; initPaints sets it to offsetTop (4 mm).
     */
    private float baseLength;
    private float smallLength;
    private float smallOffset;
    /**
     * Pixels per position unit; initPaints starts it at the stroke width, which is half a
     * millimetre truncated to whole pixels.
     */
    private float rulerDividerDistance;
    private int foregroundColor = Color.BLACK;
    /**
     * Mode 1 switches the step size, getValue and setValue to units of minUnit /
     * CM_MODE_CONV_RATIO; any other value uses minUnit. Drawing does not read it.
     */
    private int mode = 0;
    /**
     * Copied from the laid-out size in onLayout, with viewHeight raised to the estimated content
     * height; onMeasure starts from these values.
     */
    private int viewWidth, viewHeight;

    private OnValueChangeListener valueChangeListener;
    private OnLimitedListener limitedListener;

    /**
     * Every constructor ends in initPaints, which reads resources and font assets through the
     * Context.
     */
    public RulerView(Context context) {
        super(context);
        initPaints();
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Passes both operands through Double.toString, so BigDecimal multiplies their shortest
     * decimal forms exactly and rounds only once on the way back; for example, 10 * 0.4419375
     * yields the double nearest 4.419375.
     */
    private double multiplyPrecise(double a, double b) {
        // Precise multiply value helper
        BigDecimal b1 = new BigDecimal(Double.toString(a));
        BigDecimal b2 = new BigDecimal(Double.toString(b));

        return b1.multiply(b2).doubleValue();
    }

    /**
     * Sums x and each y as decimal strings in BigDecimal and rounds once to float, so each Luban
     * cell edge comes from a single rounding of the decimal sum rather than from chained float
     * additions.
     */
    private float addPrecise(float x, double... y) {
        // Precise addition helper
        BigDecimal b1 = new BigDecimal(Float.toString(x));

        for (int i = 0; i < y.length; i++) {
            BigDecimal b2 = new BigDecimal(Double.toString(y[i]));
            b1 = b1.add(b2);
        }
        return b1.floatValue();
    }

    /**
     * Tiles the background bitmap in phase with the zero mark. The zero mark's x (centre minus
     * position * rulerDividerDistance, less 2) modulo the tile width gives the first tile's left
     * edge. With width 1000, position 100, a divider distance of 2 and a 300 px tile, 500 - 200 -
     * 2 = 298, so tiles start at 298. A negative x such as -650 leaves the Java remainder -50, so
     * the first tile then starts just off screen.
     */
    private void drawLubanBar(Canvas canvas) {
        float minxX = (float) ((viewWidth / 2 - position * rulerDividerDistance - 2.0) % rulerBitmap.getWidth())
                - pendingDelta;

        // Draw the scrolling background tiles, each one overlapping the previous by one more pixel
        int count = 0;

        // Tile k lands at minxX + k * (width - 1), so each tile overlaps its neighbour by one
        // pixel.
        for (float x = minxX; x < viewWidth; x += rulerBitmap.getWidth(), count++) {
            // The beginning piece is drawn only beside the first tile, and only while the zero
            // mark lies right of the left edge (position * rulerDividerDistance below half the
            // width).
            if (x == minxX) {
                if (position * rulerDividerDistance < viewWidth / 2) {
                    canvas.drawBitmap(beginningBitmap,
                            minxX - beginningBitmap.getWidth(), offsetTop, fillPaint);
                }
            }
            canvas.drawBitmap(rulerBitmap, x - count, offsetTop, fillPaint);
        }
    }

    /**
     * Draws one numbered segment between fromX and lastX: a start line, segmentSize - 1 inner
     * ticks and an end line, with the segment number placed near the start line. Ticks hang from
     * fromY when fillInBottom is false and rise from lastY when it is true. Every majRange-th tick
     * is half the height with stroke 5; the rest are a third with stroke 4. drawLubanBlocks passes
     * 20 and 2, giving 19 ticks, 9 of them long.
     */
    private void drawTicks(Canvas canvas, float fromX, float fromY, float lastX, float lastY,
                           int segmentSize, int majRange, int currentTickValue, boolean fillInBottom) {

        // Draw the bold line at the start of the tick set
        canvas.drawLine(fromX, fromY, fromX, lastY, this.rulerPaint);
        float stepSize = (lastX - fromX) / segmentSize;
        float height = lastY - fromY;

        if (!fillInBottom) {
            // Zero is printed just right of its line. Values of 10 or more split into the tens
            // part left of the line and the last digit right of it.
            if (currentTickValue == 0) {
                canvas.drawText(String.valueOf(currentTickValue), fromX + componentMargin * 1.5f,
                        fromY + baseLength + componentMargin * 5, textPaint);
            } else if (currentTickValue >= 10) {
                // Example: 23 prints 2 on the left and 3 on the right in foregroundColor, while 30
                // prints 3 and 0 in accentColor. The tens string is shifted left by digitWidth per
                // character so that it ends just before the line.
                int decimalPos = currentTickValue % 10;

                // Check if this unit should be highlighted with different color
                if (decimalPos == 0) {
                    textPaint.setColor(accentColor);
                }

                // Print tens value
                int val = currentTickValue / 10;
                canvas.drawText(String.valueOf(val),
                        fromX - digitWidth * String.valueOf(val).length() - componentMargin * 1.5f,
                        fromY + baseLength + componentMargin * 5, textPaint);

                // Print units value
                canvas.drawText(String.valueOf(decimalPos), fromX + componentMargin * 1.5f,
                        fromY + baseLength + componentMargin * 5, textPaint);

                // Restores the shared textPaint colour so that later labels are not drawn in the
                // accent colour.
                textPaint.setColor(foregroundColor);

            } else {
                // Values 1 to 9 print only their digit, to the left of the line.
                canvas.drawText(String.valueOf(currentTickValue % 10),
                        fromX - digitWidth - componentMargin * 2,
                        fromY + baseLength + componentMargin * 5, textPaint);
            }
        } else {
            // In this branch tens are printed only on multiples of 10 (40 shows as 4 and 0 in
            // accent). Any other value prints just its last digit left of the line, so 23 shows as
            // 3.
            if (currentTickValue == 0) {
                canvas.drawText(String.valueOf(currentTickValue), fromX + componentMargin * 1.5f,
                        fromY + (baseLength + componentMargin * 6) / 2, textPaint);
            } else {
                int decimalPos = currentTickValue % 10;
                if (decimalPos == 0) {
                    textPaint.setColor(accentColor);

                    // Draw tens value
                    int val = currentTickValue / 10;
                    canvas.drawText(String.valueOf(val),
                            fromX - digitWidth * String.valueOf(val).length() - componentMargin * 1.5f,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);

                    // Draw units value
                    canvas.drawText(String.valueOf(decimalPos), fromX + componentMargin * 1.5f,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);

                    textPaint.setColor(foregroundColor);

                } else {
                    // Draw units value
                    canvas.drawText(String.valueOf(decimalPos), fromX - digitWidth - componentMargin * 1.5f,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);
                }
            }
        }

        for (int i = 1; i < segmentSize; i++) {
            float tickLength = height / 3.0f;
            rulerPaint.setStrokeWidth(4);
            if (i % majRange == 0) {
                tickLength = height / 2.0f;
                rulerPaint.setStrokeWidth(5);
            }

            float tickX = fromX + i * stepSize;
            if (!fillInBottom) {
                canvas.drawLine(tickX, fromY, tickX, fromY + tickLength, rulerPaint);
            } else {
                canvas.drawLine(tickX, lastY - tickLength, tickX, lastY, rulerPaint);
            }
        }

        // The end line uses the stroke width left by the last loop pass, and the next segment's
        // start line is drawn at the same x.
        canvas.drawLine(lastX, fromY, lastX, lastY, rulerPaint);
    }


    /**
     * Draws one block between fromX and lastX with a border on both sides; the group color is used
     * directly as an ARGB color. With fillInBottom the block is filled and the group title written
     * in white, otherwise only the item label is written in the group color, so item may be null
     * for filled blocks. Label width and height come from the bounds onLayout measured for the
     * given paint, matched by identity, so onLayout must run before drawing and only lubanPaint,
     * subLubanPaint or dinPaint give a centered label.
     */
    private void drawLubanBlock(Canvas canvas, float fromX, float fromY, float lastX, float lastY,
                                LessonGroup model, LessonItem item, boolean fillInBottom, Paint labelPaint) {

        // Prepare rectangle and text label offset for drawing
        int currentColor = model.getColor();
        // The label paint's colour is put back after drawing: to oldColor for item labels, but to
        // foregroundColor for filled titles.
        int oldColor = labelPaint.getColor();

        float width = 0, height = 0;
        if (labelPaint == lubanPaint) {
            // Luban
            width = lubanBounds.width();
            height = lubanBounds.height();
        } else if (labelPaint == subLubanPaint) {
            // Sub Luban
            width = subLabelWidth;
            height = subLubanBounds.height();
        } else if (labelPaint == dinPaint) {
            // Din
            width = dinLabelWidth;
            height = dinBounds.height();
        }

        if (fillInBottom) {
            // Fill rectangle with current color
            fillPaint.setColor(currentColor);
            canvas.drawRect(fromX, fromY, lastX, lastY, fillPaint);

            // Set the paint to foregroundColor and draw text label
            fillPaint.setColor(foregroundColor);
            labelPaint.setColor(Color.WHITE);

            // The baseline sits height + 2 below fromY + componentMargin, and the label is centred
            // by subtracting half the measured width from the block's midpoint.
            canvas.drawText(model.getTitle(), fromX + (lastX - fromX)/2 - width / 2,
                    fromY + componentMargin + height + 2, labelPaint);
            labelPaint.setColor(foregroundColor);
        } else {
            // Draw label with text color
            labelPaint.setColor(currentColor);
            canvas.drawText(item.getLabel(), fromX + (lastX - fromX)/2 - width / 2,
                    fromY + componentMargin + height + 2, labelPaint);
            labelPaint.setColor(oldColor);
        }

        // Draw border
        canvas.drawLine(fromX, fromY, fromX, lastY, rulerPaint);
        canvas.drawLine(lastX, fromY, lastX, lastY, rulerPaint);
    }

    /**
     * Draws six stacked bands from offsetTop downward: the numbered top scale, Luban groups,
     * sub-Luban items, Din items, Din groups and the finer bottom scale. Each band uses cells of
     * width step * rulerDividerDistance. When the zero mark is on screen, the first cell starts
     * there with index 0. Otherwise it starts at the cell edge at or left of the centre and walks
     * left one cell per step, decrementing the index, until it reaches the left edge. Cells are
     * then drawn rightward until startUnit passes the width by a full step.
     */
    private void drawLubanBlocks(Canvas canvas) {
        canvas.save();

        float totalLength = viewWidth;

        // Left end of the horizontal lines, never before the zero mark
        float startValue = (float) Math.max(0.0,
                viewWidth / 2 - pendingDelta - position * rulerDividerDistance);

        // Screen position of the zero mark
        float startTotalLength = (float) (viewWidth / 2 - position * rulerDividerDistance);

        float top = offsetTop;

        // --- Upper scale
        float minUnit2 = minUnit * rulerDividerDistance;
        int unit1RealOffset = (int) Math.floor(position / minUnit);
        float start;

        // Example with minUnit 10, a divider distance of 2, width 1000 and position 300: the zero
        // mark is at -100, the offset is 30, start is 500 - 0 = 500, and 25 steps of 20 px bring
        // start to 0 with offset 5. That places value 50 at x 0, which agrees with 500 + (50 -
        // 300) * 2.
        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % minUnit * rulerDividerDistance);
            while (start > 0) {
                start -= minUnit2;
                unit1RealOffset--;
            }
        } else {
            start = startTotalLength;
            unit1RealOffset = 0;
        }

        float startUnit = 0.0f;
        while (startUnit - minUnit2 < viewWidth - getPaddingRight()) {
            drawTicks(canvas, start + startUnit, top, start + minUnit2 + startUnit,
                    baseLength + top + componentMargin * 6, 20, 2, unit1RealOffset, false);
            startUnit += minUnit2;
            unit1RealOffset++;
        }

        // --- Lubans
        float bottom = top + (baseLength + componentMargin * 6);
        float unitStep = (float) multiplyPrecise(unitStep2, rulerDividerDistance);
        // Same walk for Luban cells. With the numbers above, the offset is floor(300 / 17.6775) =
        // 16, start is 500 - 17.16 * 2 ≈ 465.7, and 14 steps of 35.355 px end at about -29.3 with
        // offset 2, so lubanData index 2 is drawn first.
        int unit2RealOffset = (int) Math.floor(position / unitStep2);

        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % unitStep2 * rulerDividerDistance);
            while (start > 0) {
                start -= unitStep;
                unit2RealOffset--;
            }
        } else {
            start = startTotalLength;
            unit2RealOffset = 0;
        }

        // Skip the hidden Lubans
        startUnit = 0.0f;
        // Any cell with a negative index lies left of the zero mark. It is skipped by moving
        // startUnit forward one step per index, so the list lookups never receive a negative
        // number.
        while (unit2RealOffset < 0) {
            unit2RealOffset++;
            startUnit += unitStep;
        }

        if (lubanData != null) {
            while (startUnit - unitStep < totalLength) {
                // Luban titles cycle through eight groups, and every filled block takes its
                // group's colour and title.
                drawLubanBlock(canvas, addPrecise(start, startUnit),
                        bottom, addPrecise(start, startUnit, unitStep),
                        lubanBounds.height() * 1.5f + bottom + componentMargin * 2,
                        lubanData.get(unit2RealOffset % 8), null, true, lubanPaint);
                startUnit = addPrecise(startUnit, unitStep);
                unit2RealOffset++;
            }
        }
        // Separator runs from the zero mark, or from the left edge if that is further right, to
        // the right edge, so nothing is ruled left of zero.
        canvas.drawLine(startValue, bottom, totalLength, bottom, rulerPaint);

        // --- Sub Lubans
        bottom += lubanBounds.height() * 1.5f + componentMargin * 2;
        unitStep = (float) multiplyPrecise(unitStep1, rulerDividerDistance);
        int unit3RealOffset = (int) Math.floor(position / unitStep1);

        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % unitStep1 * rulerDividerDistance);
            while (start > 0) {
                start -= unitStep;
                unit3RealOffset--;
            }
        } else {
            start = startTotalLength;
            unit3RealOffset = 0;
        }

        // Skip the hidden Lubans
        startUnit = 0.0f;
        while (unit3RealOffset < 0) {
            unit3RealOffset++;
            startUnit += unitStep;
        }

        if (lubanData != null) {
            while (startUnit - unitStep < totalLength) {
                // Four sub-Luban cells make one Luban. Index 13 reads group (13 / 4) % 8 = 3 and
                // item 13 % 4 = 1, and drawLubanBlock receives the group's colour and the item's
                // label.
                int unit31RealOffset = (unit3RealOffset / 4) % 8;

                drawLubanBlock(canvas, addPrecise(start, startUnit), bottom,
                        addPrecise(start, startUnit, unitStep),
                        subLubanBounds.height() * 1.5f + bottom + componentMargin * 2,
                        lubanData.get(unit31RealOffset),
                        lubanData.get(unit31RealOffset).getLessons().get(unit3RealOffset % 4),
                        false, subLubanPaint);
                startUnit = addPrecise(startUnit, unitStep);
                unit3RealOffset++;
            }
        }
        canvas.drawLine(startValue, bottom, totalLength, bottom, rulerPaint);

        // --- Din items
        bottom += subLubanBounds.height() * 1.5f + componentMargin * 2;
        // The Din bands compute their cell edges with plain double and float arithmetic instead of
        // multiplyPrecise and addPrecise.
        unitStep = (float) (unitStep3 * rulerDividerDistance);
        int unit4RealOffset = (int) Math.floor(position / unitStep3);

        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % unitStep3 * rulerDividerDistance);
            while (start > 0) {
                start -= unitStep;
                unit4RealOffset--;
            }
        } else {
            start = startTotalLength;
            unit4RealOffset = 0;
        }

        // Skip the hidden blocks
        startUnit = 0.0f;
        while (unit4RealOffset < 0) {
            unit4RealOffset++;
            startUnit += unitStep;
        }

        if (dinLanData != null) {
            while (startUnit - unitStep < totalLength) {
                // Din items map like sub-Lubans but cycle through ten groups: index 43 gives group
                // (43 / 4) % 10 = 0 and item 3.
                int unit41RealOffset = (unit4RealOffset / 4) % 10;
                float blockX = start + startUnit;

                drawLubanBlock(canvas, blockX, bottom, blockX + unitStep,
                        dinBounds.height() * 1.5f + bottom + componentMargin * 2,
                        dinLanData.get(unit41RealOffset),
                        dinLanData.get(unit41RealOffset).getLessons().get(unit4RealOffset % 4),
                        false, dinPaint);
                startUnit += unitStep;
                unit4RealOffset++;
            }
        }

        canvas.drawLine(startValue, bottom, totalLength, bottom, rulerPaint);

        // --- Din groups
        bottom += dinBounds.height() * 1.5f + componentMargin * 2;
        unitStep = (float) (unitStep4 * rulerDividerDistance);
        int unit5RealOffset = (int) Math.floor(position / unitStep4);

        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % unitStep4 * rulerDividerDistance);
            while (start > 0) {
                start -= unitStep;
                unit5RealOffset--;
            }
        } else {
            start = startTotalLength;
            unit5RealOffset = 0;
        }

        // Skip the hidden blocks
        startUnit = 0.0f;
        while (unit5RealOffset < 0) {
            unit5RealOffset++;
            startUnit += unitStep;
        }

        if (dinLanData != null) {
            while (startUnit - unitStep < totalLength) {
                float blockX = start + startUnit;
                // Din group titles are drawn with lubanPaint, so they share the Luban title size,
                // and this band's height is taken from lubanBounds.
                drawLubanBlock(canvas, blockX, bottom, blockX + unitStep,
                        lubanBounds.height() * 1.5f + bottom + componentMargin * 2,
                        dinLanData.get(unit5RealOffset % 10), null, true, lubanPaint);
                startUnit += unitStep;
                unit5RealOffset++;
            }
        }

        canvas.drawLine(startValue, bottom, totalLength, bottom, rulerPaint);

        // --- Bottom scale
        bottom += lubanBounds.height() * 1.5f + componentMargin * 2;
        // The bottom scale's step is minUnit / CM_MODE_CONV_RATIO units, which is 3.3 for minUnit
        // 10. drawBottomTicks splits each step into ten ticks, with one long tick in the middle.
        float smallUnit = (float) (minUnit / CM_MODE_CONV_RATIO);
        float smallStep = smallUnit * rulerDividerDistance;
        int unit6RealOffset = (int) Math.floor(position / smallUnit);
        int tickValue = 0;
        start = startTotalLength;

        // Unlike the bands above, this scale does not skip negative indices: tickValue starts at
        // floor(position / smallUnit) and counts down once for each step taken to the left.
        if (startTotalLength < 0) {
            start = (float) (viewWidth / 2 - position % smallUnit * rulerDividerDistance);
            tickValue = unit6RealOffset;
            while (start > 0) {
                start -= smallStep;
                tickValue--;
            }
        }

        startUnit = 0.0f;
        while (startUnit - smallStep < viewWidth - getPaddingRight()) {
            drawBottomTicks(canvas, start + startUnit, bottom, start + smallStep + startUnit,
                    baseLength + bottom + componentMargin * 6, 10, 5, tickValue, true);
            startUnit += smallStep;
            tickValue++;
        }

        canvas.drawLine(startValue, bottom, totalLength, bottom, rulerPaint);

        canvas.restore();
    }

    /**
     * Draws a segment the same way as drawTicks, but label offsets use 2 * componentMargin.
     * Without fillInBottom, any value that is not a multiple of 10 prints only its last digit, to
     * the left of the line. drawLubanBlocks calls it only with fillInBottom true, 10 ticks and
     * majRange 5.
     */
    private void drawBottomTicks(Canvas canvas, float fromX, float fromY, float lastX, float lastY,
                                 int segmentSize, int majRange, int currentTickValue, boolean fillInBottom) {

        // Draw the bold line at the start of the tick set
        canvas.drawLine(fromX, fromY, fromX, lastY, this.rulerPaint);
        float stepSize = (lastX - fromX) / segmentSize;
        float height = lastY - fromY;

        if (!fillInBottom) {
            if (currentTickValue == 0) {
                canvas.drawText(String.valueOf(currentTickValue), fromX + componentMargin * 2,
                        fromY + baseLength + componentMargin * 5, textPaint);
            } else {
                int decimalPos = currentTickValue % 10;
                if (decimalPos == 0) {
                    textPaint.setColor(accentColor);

                    // Draw tens value
                    int val = currentTickValue / 10;
                    canvas.drawText(String.valueOf(val),
                            fromX - digitWidth * String.valueOf(val).length() - componentMargin * 2,
                            fromY + baseLength + componentMargin * 5, textPaint);

                    // Draw units value
                    canvas.drawText(String.valueOf(decimalPos), fromX + componentMargin * 2,
                            fromY + baseLength + componentMargin * 5, textPaint);

                    textPaint.setColor(foregroundColor);
                } else {
                    canvas.drawText(String.valueOf(decimalPos),
                            fromX - digitWidth - componentMargin * 2,
                            fromY + baseLength + componentMargin * 5, textPaint);
                }
            }
        } else {
            if (currentTickValue == 0) {
                canvas.drawText(String.valueOf(currentTickValue), fromX + componentMargin * 2,
                        fromY + (baseLength + componentMargin * 6) / 2, textPaint);
            } else {
                int decimalPos = currentTickValue % 10;
                if (decimalPos == 0) {
                    textPaint.setColor(accentColor);

                    // Draw tens value
                    int val = currentTickValue / 10;
                    canvas.drawText(String.valueOf(val),
                            fromX - digitWidth * String.valueOf(val).length() - componentMargin * 2,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);

                    // Draw units value
                    canvas.drawText(String.valueOf(decimalPos), fromX + componentMargin * 2,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);

                    textPaint.setColor(foregroundColor);
                } else {
                    canvas.drawText(String.valueOf(decimalPos),
                            fromX - digitWidth - componentMargin * 2,
                            fromY + (baseLength + componentMargin * 6) / 2, textPaint);
                }
            }
        }

        for (int i = 1; i < segmentSize; i++) {
            float tickLength = height / 3.0f;
            rulerPaint.setStrokeWidth(4);
            if (i % majRange == 0) {
                tickLength = height / 2.0f;
                rulerPaint.setStrokeWidth(5);
            }

            float tickX = fromX + i * stepSize;
            if (!fillInBottom) {
                canvas.drawLine(tickX, fromY, tickX, fromY + tickLength, rulerPaint);
            } else {
                canvas.drawLine(tickX, lastY - tickLength, tickX, lastY, rulerPaint);
            }
        }

        canvas.drawLine(lastX, fromY, lastX, lastY, rulerPaint);
    }


    /**
     * Sizes everything in physical millimetres: sizeUnit is pixels per mm, so offsetTop is 4 mm,
     * stroke 0.5 mm, scale digits 1.25 mm, Luban titles 1.5 mm and item labels 2.25 mm, each
     * truncated to whole pixels. At 16 px per mm that gives 64, 8, 20, 24 and 36.
     */
    private void initPaints() {

        float sizeUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, getResources().getDisplayMetrics());

        int offsetTop = (int) (sizeUnit * 4);

        int strokeWidth = (int) (0.5 * sizeUnit);

        int unitSize = (int) (1.25 * sizeUnit);

        int textLabelSize = (int) (1.5 * sizeUnit);

        int textLabelItemSize = (int) (sizeUnit * 2.25);

        int smallLength = (int) sizeUnit;

        rulerPaint = new Paint();
        rulerPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_ruler_side));
        rulerPaint.setStrokeWidth(4);

        fillPaint = new Paint();
        fillPaint.setColor(foregroundColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Typefaces are loaded from the app's assets at construction, so these font files must be
        // present there.
        Typeface type = Typeface.create(Typeface.createFromAsset(getContext().getAssets(), "adobe_fanheiti_std_bold.otf"), Typeface.BOLD);
        textPaint.setTypeface(type);
        textPaint.setColor(foregroundColor);
        textPaint.setTextSize(unitSize);
        textPaint.setStrokeWidth(strokeWidth);

        // The advance width of one 0, which drawTicks uses to place tens digits left of a line;
        // setUnitSize recomputes it.
        digitWidth = textPaint.measureText("0");

        lubanPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        lubanPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "w5.ttf"));
        lubanPaint.setColor(foregroundColor);
        // All three label paints start at the digit size; onLayout replaces their sizes with
        // textLabelSize and the two item sizes.
        lubanPaint.setTextSize(unitSize);
        lubanPaint.setStrokeWidth(strokeWidth);

        subLubanPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subLubanPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "w5.ttf"));
        subLubanPaint.setColor(foregroundColor);
        subLubanPaint.setTextSize(unitSize);
        subLubanPaint.setStrokeWidth(strokeWidth);

        dinPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dinPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "w5.ttf"));
        dinPaint.setColor(foregroundColor);
        dinPaint.setTextSize(unitSize);
        dinPaint.setStrokeWidth(strokeWidth);


        this.offsetTop = offsetTop;
        this.unitSize = unitSize;
        this.textLabelSize = textLabelSize;
        this.textLabelItemSize2 = this.textLabelItemSize1 = textLabelItemSize;
        this.baseLength = offsetTop;
        this.smallOffset = this.smallLength = smallLength;
        this.componentMargin = initialMargin;
        // The default of pixels per unit equals the stroke width (8 px at 16 px per mm) until
        // setRulerDividerDistance overrides it.
        this.rulerDividerDistance = strokeWidth;
        // A maxValue of 0 leaves valueLimit at 0, which the clamps treat as no upper bound.
        // unitStep1 to unitStep4 stay 0 until setMinUnit runs.
        maxValue = 0;

        minUnit = 1;
        valueLimit = maxValue * minUnit;

        // computeScroll polls this scroller on each frame to turn a fling into drag deltas.
        this.scroller = new Scroller(getContext());
        this.minFlingVelocity = ViewConfiguration.get(getContext())
                .getScaledMinimumFlingVelocity();

        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.luban_main_arrow);
    }

    /**
     * lineBitmap was stretched by onLayout to viewHeight + 50, so drawing it at y -25 lets it
     * overhang 25 px at the top and at the bottom; both bitmaps are centred horizontally on the
     * value line.
     */
    private void drawLine(Canvas canvas) {
        canvas.save();
        canvas.drawBitmap(lineBitmap, (viewWidth - lineBitmap.getWidth()) / 2, -25f, fillPaint);
        canvas.drawBitmap(arrowBitmap, (viewWidth - arrowBitmap.getWidth()) / 2, 0, fillPaint);
        canvas.restore();
    }

    /**
     * Velocity is in pixels per second. The fling starts at x 0 with no bounds, which matches
     * lastX because endDrag has just reset it to 0, so computeScroll's first difference is
     * measured from 0.
     */
    private void startFling() {
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getXVelocity();
        if (Math.abs(velocity) > minFlingVelocity) {
            scroller.fling(0, 0, (int) velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * Commits the pending pixels to position and clamps it at 0 and, when valueLimit is positive,
     * at valueLimit. It then clears lastX and pendingDelta so the next drag or fling starts from
     * 0.
     */
    private void endDrag() {
        isDragging = false;

        position += pendingDelta;

        // Check for overscroll
        if (position < 0) {
            position = 0;
        } else if (valueLimit > 0 && position > valueLimit) {
            position = valueLimit;
        }

        lastX = pendingDelta = 0;

        notifyValueChanged();
        postInvalidate();
    }

    /**
     * Applies the pending delta at once so the next frame shows the new position. Reaching 0 or a
     * non-zero limit stops any running fling, so computeScroll stops feeding deltas.
     */
    private void applyDrag() {
        isDragging = true;

        if (Math.abs(pendingDelta) > 0) {
            position += pendingDelta;
            pendingDelta = 0;

            // Check for overscroll
            if (position <= 0
                    || (valueLimit != 0 && position > valueLimit)) {
                position = position <= 0 ? 0 : valueLimit != 0 ? valueLimit : position;
                pendingDelta = 0;
                scroller.forceFinished(true);
            }

            notifyValueChanged();
        }

        postInvalidate();
    }

    /**
     * Reports tinch = position / minUnit, cm = position / floor(minUnit / CM_MODE_CONV_RATIO),
     * lubanIndex = floor(position / (minUnit * lubanScaleFactor)) and dinlanIndex =
     * floor(position / (minUnit * dinLanScaleFactor)). Example with minUnit 10 and position 100:
     * tinch 10, cm 100 / 3 ≈ 33.3, lubanIndex 22, dinlanIndex 31.
     */
    private void notifyValueChanged() {
        if (valueChangeListener != null) {

            double lubanItemUnit = minUnit * lubanScaleFactor;

            double dinLanItemUnit = minUnit * dinLanScaleFactor;
            // floor keeps the reported cm divisor a whole number: minUnit 10 gives 3, not 3.3.
            float cmUnit = (float) Math.floor(minUnit / CM_MODE_CONV_RATIO);
            valueChangeListener.onValueChanged(position / minUnit,
                    position / cmUnit, (int) Math.floor(position / lubanItemUnit),
                    (int) Math.floor(position / dinLanItemUnit));

        }

        // Fires on every notification at or past the limit, so each increment made while already
        // at the limit reports it again.
        if (valueLimit != 0 && position >= valueLimit) {
            if (limitedListener != null) {
                limitedListener.onLimitReached();
            }
        }
    }

    /**
     * Steps one minUnit, or minUnit / CM_MODE_CONV_RATIO in mode 1 (about 3.3 for minUnit 10),
     * never below 0.
     */
    public void decrement() {
        position -= (mode == 1) ? minUnit / CM_MODE_CONV_RATIO
                : minUnit;

        position = Math.max(0, position);

        postInvalidate();
        notifyValueChanged();
    }

    /**
     * Uses the same step as decrement, and the upper clamp applies only when maxValue is non-zero.
     * With minUnit 10 and maxValue 5 the limit is 50, so an increment from 45 lands on 50 rather
     * than 55.
     */
    public void increment() {
        position += (mode == 1) ? minUnit / CM_MODE_CONV_RATIO
                : minUnit;

        if (maxValue != 0 && position > valueLimit) {
            position = valueLimit;
        }

        postInvalidate();
        notifyValueChanged();
    }

    /**
     * Called by the framework while drawing. Each frame turns the scroller's x movement into
     * pendingDelta, and applyDrag's postInvalidate requests the next frame, until the final x is
     * reached and endDrag commits. A positive velocity raises currX, so lastX - newX is negative
     * and position falls, matching a drag in the same direction.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scroller.computeScrollOffset()) {
            if (scroller.getCurrX() == scroller.getFinalX()) {
                endDrag();
            } else {
                int newX = scroller.getCurrX();
                pendingDelta += (lastX - newX);
                applyDrag();
                lastX = newX;
            }
        }
    }

    // --- UTILITIES

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Position in minUnits, or in minUnit / CM_MODE_CONV_RATIO units in mode 1: minUnit 10 and
     * position 33 give 3.3, or about 10.
     */
    public Double getValue() {
        double unit = minUnit;

        if (mode == 1) {
            unit /= CM_MODE_CONV_RATIO;
        }

        return position / unit;
    }

    /**
     * Drawing order matters: background tiles come first, scales and blocks over them, and the
     * centre line and arrow last so they stay on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawLubanBar(canvas); // Draws the ruler background tiles

        drawLubanBlocks(canvas); // Draws the scales and Luban blocks

        drawLine(canvas); // Draws the center line and arrow
    }

    /**
     * Measures label glyph bounds at the current text sizes and rescales the bitmaps to the view
     * height. The size setters only invalidate, so new text sizes reach these paints only on the
     * next layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Estimate the height needed by the view
        lubanPaint.setTextSize(textLabelSize);
        lubanPaint.getTextBounds("國", 0, 1, lubanBounds);
        float lbHeight = lubanBounds.height() * 1.5f;

        subLubanPaint.setTextSize(textLabelItemSize1);
        subLubanPaint.getTextBounds("國國", 0, 2, subLubanBounds);
        subLabelWidth = subLubanPaint.measureText("國國");

        float sllbHeight = subLubanBounds.height() * 1.5f;

        dinPaint.setTextSize(textLabelItemSize2);
        dinPaint.getTextBounds("國國", 0, 2, dinBounds);
        dinLabelWidth = dinPaint.measureText("國國");

        float dnHeight = dinBounds.height() * 1.5f;

        // Example with offsetTop and baseLength 64, margin 0 and glyph heights 20, 30 and 30: 64 +
        // (64 + 30 + 0 + 2) * 2 + 45 + 45 = 346 pixels.
        int estimatedHeight = (int) (offsetTop + (baseLength + lbHeight+ componentMargin * 10 + 2) * 2
                + sllbHeight + dnHeight);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // viewHeight is raised only for drawing; the view's own laid-out height is not changed
        // here.
        if (viewHeight < estimatedHeight) {
            viewHeight = estimatedHeight;
        }

        Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.luban_main_ruler);
        // Scaled to height viewHeight - offsetTop, with the width kept in proportion by integer
        // division: a 100 x 400 source at height 460 becomes 115 x 460.
        rulerBitmap = Bitmap.createScaledBitmap(temp, temp.getWidth()
                        * (viewHeight - offsetTop) / temp.getHeight(), viewHeight - offsetTop,
                false);

        temp = BitmapFactory.decodeResource(getResources(), R.drawable.luban_beginning);
        beginningBitmap = Bitmap.createScaledBitmap(temp, temp.getWidth()
                        * (viewHeight - offsetTop) / temp.getHeight(), viewHeight - offsetTop,
                false);

        temp = BitmapFactory.decodeResource(getResources(), R.drawable.luban_main_line);
        lineBitmap = Bitmap.createScaledBitmap(temp, temp.getWidth(), viewHeight + 50, false);

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the last known size, and UNSPECIFIED keeps it.
     * Before the first onLayout the last known size is 0, so only EXACTLY yields a non-zero
     * dimension at that point.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidthMeasureInfo = viewWidth, viewHeightMeasureInfo = viewHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec
                .getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec), heightSize = MeasureSpec
                .getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidthMeasureInfo = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            viewWidthMeasureInfo = Math.min(viewWidthMeasureInfo, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeightMeasureInfo = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            viewHeightMeasureInfo = Math.min(viewHeightMeasureInfo, heightSize);
        }

        setMeasuredDimension(viewWidthMeasureInfo, viewHeightMeasureInfo);
    }

    /**
     * A finger moving left makes lastX - x positive, so position increases and the ruler content
     * slides left.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int x = (int) event.getX();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = x;
                pendingDelta = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that push past 0 or past a positive valueLimit are discarded rather than
                // accumulated. lastX is still set to x after the switch, so the next move is
                // measured from this point.
                pendingDelta += (lastX - x);
                if ((pendingDelta < 0 && position <= 0) // Overscrolling left
                        || (valueLimit > 0 && // max value limit set
                        pendingDelta > 0 && position >= valueLimit)) // Overscrolling right
                {
                    lastX = pendingDelta = 0;
                    postInvalidate();
                    break;
                }

                applyDrag();
                break;
            // Release commits the drag first, and startFling then reads the velocity collected for
            // this gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                startFling();

                return false;
        }

        lastX = x;

        return true;
    }

    // --- SETTER METHODS

    public void setComponentMargin(int componentMargin) {
        // Changes label offsets and band heights on the next draw; onLayout's height estimate
        // picks it up only on the next layout pass.
        this.componentMargin = componentMargin;
        postInvalidate();
    }

    /**
     * The list is kept by reference, and drawLubanBlocks reads it again on every draw.
     */
    public void setDinLanData(ArrayList<LessonGroup> dinLanData) {
        this.dinLanData = dinLanData;
        postInvalidate();
    }

    /**
     * The list is kept by reference and indexed modulo 8, with four lessons read per group.
     */
    public void setLubanData(ArrayList<LessonGroup> data) {
        this.lubanData = data;
        postInvalidate();
    }

    /**
     * The product is taken in long, so a large maxValue * minUnit such as 100000 * 100000 does not
     * overflow int. No redraw is requested here.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.valueLimit = (long) maxValue * minUnit;
    }

    /**
     * Must run before lubanData or dinLanData can be drawn, because the band loops advance by
     * these steps and cannot advance while the steps are zero. It also rescales valueLimit for the
     * new unit.
     */
    public void setMinUnit(int minUnit) {
        this.minUnit = minUnit;
        this.valueLimit = (long) maxValue * minUnit;
        unitStep1 = multiplyPrecise(this.minUnit, lubanScaleFactor);
        unitStep2 = multiplyPrecise(unitStep1, 4);
        unitStep3 = this.minUnit * dinLanScaleFactor;
        unitStep4 = this.minUnit * dinLanScaleFactor * 4;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnLimitedListener(OnLimitedListener listener) {
        this.limitedListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * No redraw is requested; the new scale appears on the next draw.
     */
    public void setRulerDividerDistance(float rulerDividerDistance) {
        this.rulerDividerDistance = rulerDividerDistance;
    }

    /**
     * Applied to subLubanPaint only in onLayout, so this redraw alone still uses the old size.
     */
    public void setTextLabelItemSize1(float textLabelItemSize1) {
        this.textLabelItemSize1 = textLabelItemSize1;
        postInvalidate();
    }

    public void setTextLabelItemSize2(float textLabelItemSize2) {
        this.textLabelItemSize2 = textLabelItemSize2;
        postInvalidate();
    }

    /**
     * Reaches lubanPaint only in onLayout, like the item sizes.
     */
    public void setTextLabelSize(float textLabelSize) {
        this.textLabelSize = textLabelSize;
        postInvalidate();
    }

    /**
     * Unlike the label sizes, this takes effect immediately, because textPaint and digitWidth are
     * updated here.
     */
    public void setUnitSize(float unitSize) {
        this.unitSize = unitSize;
        textPaint.setTextSize(this.unitSize);
        digitWidth = textPaint.measureText("0");
        postInvalidate();
    }

    /**
     * Inverse of getValue: in mode 1 with minUnit 10, a value of 10 becomes a position of about
     * 33. Negative values are ignored and leave position unchanged.
     */
    public void setValue(double value) {
        if (value < 0) {
            return;
        }

        double unit = minUnit;

        if (mode == 1) {
            unit /= CM_MODE_CONV_RATIO;
        }

        position = value * unit;

        // Check if greater than limit
        if (maxValue != 0 && position > valueLimit) {
            position = valueLimit;
        }

        postInvalidate(); // Trigger re-rendering
        notifyValueChanged(); // Update value
    }

}
