/*
 * Horizontal carousel of timeframe labels, three slots wide, with the selection in the middle
 * slot. Touch events go through a GestureDetector. Drags shift a clamped scroll offset, while taps
 * and finger lifts centre a label through setSelectedIndex, which repositions the labels with
 * placeItems and reports the chosen period's graph timeframe to the listener. Reduced mode drops
 * the first two labels, so selection indices are shifted by two when mapped back to the period
 * list. A selection requested before the first layout is stored and applied when onLayout first
 * runs.
 */
package com.oracle.android.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oracle.android.R;
import com.oracle.common.Constant;

import java.util.ArrayList;
import java.util.List;

public class HorScrollWheelView extends ViewGroup {
    private int mElementWidth;
    private int mElementHeight;
    /**
     * Horizontal pixel offset added to every child's left edge; scrollByXPixels keeps it between
     * mMinScrollValue and mMaxScrollValue.
     */
    private float mCurrentScrollValue;
    private float mMaxScrollValue;
    private float mMinScrollValue;

    private static final int VISIBLE_VIEWS_COUNT = 3;
    private WheelSelectionListener mSelectionListener;
    /**
     * Selection waiting for the first layout; onLayout applies it once and then sets -2, so later
     * layouts only re-place items at the current offset.
     */
    private int mInitSelectedItem = 0;
    private int mSelectedItem = 0;
    private int mPrevSelectedItem = -1;
    private GestureDetector gestureDetector;
    private List<Period> periods = new ArrayList<>();
    /**
     * When false, the first two periods have no child view, so child index i maps to period i + 2.
     */
    boolean fullMode = true;

    public HorScrollWheelView(Context context) {
        super(context);
        init(context);
    }

    public HorScrollWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorScrollWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Each period's index is its child position in full mode, and views are added in this same
        // order.
        periods.add(new Period(0, R.string.m15, Constant.M5, Constant.TIME_15M));
        periods.add(new Period(1, R.string.h3, Constant.H1, Constant.TIME_3H));
        periods.add(new Period(2, R.string.day, Constant.H1, Constant.TIME_1D));
        periods.add(new Period(3, R.string.d3, Constant.H2, Constant.TIME_3D));
        periods.add(new Period(4, R.string.week, Constant.H2, Constant.TIME_1W));

        CarouselGestureListener gestureListener = new CarouselGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);

        for (Period period : periods) {
            addView(createView(period.stringResourceId), period.index);
        }
    }

    public void setFullModeEnabled(boolean enabled) {
        boolean changed = false;
        if (!fullMode && enabled) {
            // Re-inserts the two leading labels at positions 0 and 1, ahead of the remaining
            // three.
            for (int i = 0; i < 2; i++) {
                Period period = periods.get(i);
                addView(createView(period.stringResourceId), period.index);
            }
            changed = true;
        } else if (fullMode && !enabled) {
            // The two leading labels are the first two children, so removing position 0 twice
            // drops them.
            for (int i = 0; i < 2; i++) {
                removeViewAt(0);
            }
            changed = true;
        }
        if (changed) {
            // fullMode must be set before setSelectedIndex, because the listener callback reads it
            // through getScale to pick the period offset.
            fullMode = enabled;
            setSelectedIndex(0);
        }
    }

    private TextView createView(int stringResourceId) {
        TextView result = new TextView(getContext());
        result.setTextAppearance(getContext(), R.style.chart_scale_text_type);
        result.setGravity(Gravity.CENTER);
        result.setText(stringResourceId);
        return result;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a width of 300 gives 100 px slots; with five children the offset ranges from
        // 100 (child 0 in the middle slot) down to -300 (child 4 in the middle slot).
        mElementWidth = ((r - l) / VISIBLE_VIEWS_COUNT);
        mElementHeight = b - t;
        mMaxScrollValue = mElementWidth;
        mMinScrollValue = -(mElementWidth) * (getChildCount() - 2);
        if (mInitSelectedItem > -1) {
            setSelectedIndex(mInitSelectedItem);
            mPrevSelectedItem = mInitSelectedItem;
            mInitSelectedItem = -2;
        } else {
            placeItems((int) mCurrentScrollValue);
        }
    }

    private void placeItems(final int scrollTo) {
        // Integer division happens before widening to double, so an odd width rounds the midpoint
        // down.
        double centerX = (getRight() - getLeft()) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Top starts a quarter of the height down, so labels sit in the lower three quarters.
            // Child positions are relative to this view, so its own left offset is not added.
            child.layout(mElementWidth * i + scrollTo, mElementHeight / 4,
                    (mElementWidth * (i + 1)) + scrollTo, mElementHeight);

            int itemCenterX = child.getLeft() + ((child.getRight() - child.getLeft()) / 2);
            // Text fades linearly with distance from the centre: in a 300 px view, a label centred
            // at 50 or 250 gets alpha 85, one exactly at 150 is opaque white, and one centred
            // off-screen is fully transparent.
            if (itemCenterX < centerX) {
                if (itemCenterX > 0) {
                    int alpha = (int) (255 * (((double) itemCenterX) / centerX));
                    ((TextView) child).setTextColor(Color.argb(alpha, 255, 255, 255));
                } else {
                    ((TextView) child).setTextColor(0);
                }
            } else if (itemCenterX > centerX) {
                if (itemCenterX < getWidth()) {
                    int alpha = (int) (255 * (((double) (getWidth() - itemCenterX)) / centerX));
                    ((TextView) child).setTextColor(Color.argb(alpha, 255, 255, 255));
                } else {
                    ((TextView) child).setTextColor(0);
                }
            } else {
                ((TextView) child).setTextColor(0xffffffff);
            }
        }
    }

    private int getSelectedViewIndex() {
        int off = (getRight() - getLeft()) / 2;
        int i = 0;
        // Returns the first child whose right edge lies past the midpoint; if none does, the loop
        // stops at the last child, so the result is a valid child index.
        for (; i < getChildCount() - 1; i++) {
            View view = getChildAt(i);
            if (off < view.getRight()) {
                break;
            }
        }
        return i;
    }

    /**
     * Same search as the no-argument version, but against a tapped x coordinate instead of the
     * view's midpoint.
     */
    private int getSelectedViewIndex(int xOffs) {
        int i = 0;
        for (; i < getChildCount() - 1; i++) {
            View view = getChildAt(i);
            if (xOffs < view.getRight()) {
                break;
            }
        }
        return i;
    }

    public void setSelectedIndex(int index) {
        if (mElementWidth > 0) {
            // Puts child index in the middle slot: with 100 px slots, index 2 gives an offset of
            // 100 - 200 = -100, so that child spans 100..200 in a 300 px view.
            mCurrentScrollValue = mMaxScrollValue - (mElementWidth * index);
            placeItems((int) mCurrentScrollValue);
        } else {
            // attempt to set index before layout call.
            // Do not select the item now but remember which one should be selected
            mInitSelectedItem = index;
        }
        mSelectedItem = index;
        // The listener is told on every call, including the deferred case and a repeated selection
        // of the same index.
        notifySelectionListener();
    }

    public void scrollByXPixels(float dX) {
        float wanted = -dX;
        // GestureDetector reports distanceX as previous minus current x, so a leftward drag is
        // positive and moves labels left, stopping at mMinScrollValue; a rightward drag stops at
        // mMaxScrollValue.
        if (dX >= 0) {
            if (mCurrentScrollValue + wanted > mMinScrollValue) {
                mCurrentScrollValue += wanted;
            } else {
                mCurrentScrollValue = mMinScrollValue;
            }
        } else {
            if (mCurrentScrollValue + wanted < mMaxScrollValue) {
                mCurrentScrollValue += wanted;
            } else {
                mCurrentScrollValue = mMaxScrollValue;
            }
        }
        placeItems((int) mCurrentScrollValue);
    }

    public void setSelectionListener(WheelSelectionListener listener) {
        this.mSelectionListener = listener;
    }

    public void notifySelectionListener() {
        if (mSelectionListener != null) {
            mSelectionListener.onTimeframeChanged(getScale());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // The gesture is handled here only when the base ViewGroup did not consume the event.
        if (!result) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release the detector sees the event first, so a tap can select and centre the
                // touched label; the snap that follows then centres whichever label lies under the
                // midpoint after a drag.
                gestureDetector.onTouchEvent(event);
                int selectedIndex = getSelectedViewIndex();
                setSelectedIndex(selectedIndex);
                result = true;
            } else {
                result = gestureDetector.onTouchEvent(event);
            }
        }
        return result;
    }

    public interface WheelSelectionListener {
        void onTimeframeChanged(int scale);
    }

    private class CarouselGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent event) {
            // Returning true on down keeps the gesture stream coming, so later moves and the up
            // event reach the detector.
            return true;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            int selectedIndex = getSelectedViewIndex((int) e.getX());

            if (selectedIndex != -1) {
                setSelectedIndex(selectedIndex);
            }
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollByXPixels(distanceX);
            return true;
        }
    }

    private int getScale() {
        // Shifts by two in reduced mode because the first two periods stay in the list without
        // views.
        int index = fullMode ? mSelectedItem : mSelectedItem + 2;
        return periods.get(index).graphTimeframe;
    }

    public String getOddType() {
        int index = fullMode ? mSelectedItem : mSelectedItem + 2;
        return periods.get(index).oddType;
    }

    /**
     * One timeframe choice: index is its child position in full mode, stringResourceId its label,
     * graphTimeframe the value passed to the listener, and oddType the string returned by
     * getOddType.
     */
    private class Period {
        public int index;
        public int stringResourceId;
        public int graphTimeframe;
        public String oddType;

        private Period(int index, int stringResourceId, int graphTimeframe, String oddType) {
            this.index = index;
            this.stringResourceId = stringResourceId;
            this.graphTimeframe = graphTimeframe;
            this.oddType = oddType;
        }
    }
}
