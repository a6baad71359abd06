/*
 * A horizontal swiper of full-size panels with no margins or gaps, which starts on panel 0. Before
 * its children see a touch, its own gesture detector looks at it first. A scroll that moves the
 * finger down the screen and stays mostly vertical hides the ProfileView on the current panel and
 * claims the touch stream. Any other touch is left to the swiper's normal intercept handling.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.blur.home.util.SwiperView;

public class ProfilesSwitcherView extends SwiperView implements GestureDetector.OnGestureListener {
    private static final int sItemGapWidth = 0;
    private static final int sItemMarginWidth = 0;
    private static final int sItemMarginHeight = 0;

    static final String TAG = ProfilesSwitcherView.class.getSimpleName();
    protected int mFirstPosition = 0;

    private GestureDetector mGestureDetector;

    public ProfilesSwitcherView(Context context) {
        super(context);
        setLayoutDefaults();
        mGestureDetector = new GestureDetector(context, this);
    }

    public ProfilesSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutDefaults();
        mGestureDetector = new GestureDetector(context, this);
    }

    private void setLayoutDefaults() {
        setDefaultPanel(mFirstPosition);
        setMarginWidth(sItemMarginWidth);
        setMarginHeight(sItemMarginHeight);
        setGapWidth(sItemGapWidth);
    }

    void addItem(View v, int position) {
        // mFirstPosition is 0, so a position is used as the child slot unchanged, e.g. position 2
        // goes to slot 2.
        position = position - mFirstPosition;
        addView(v, position, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        invalidate();
    }

    /*
     * scrolling up on top of this view closes it
     * instead of stealing the touch  events
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector returns true only when onScroll below hides the panel; this call stops the
        // children from getting the rest of the gesture.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false keeps the down event itself from being intercepted, so children still
        // receive it.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        // GestureDetector reports distanceY as previous minus current y, so a negative value means
        // the finger moved down. The ratio limit sqrt(3)/2 ≈ 0.866 admits movement within about
        // 41° of vertical: dx=4, dy=-10 gives 0.4 and hides; dx=10, dy=-10 gives 1 and does not.
        // distanceY is already non-zero here, so the division is defined.
        if ((distanceY < 0) &&
                ((distanceX == 0) ||
                        ((Math.abs(distanceX/distanceY) <= Math.sqrt(3)/2)))) {

            // Every child at the current panel index must be a ProfileView, or the cast throws.
            ProfileView pv = (ProfileView) getChildAt(getCurrentPanel());
            pv.hide();
            return true;
        }

        return false;
    }

}
