/*
 * Turns a touch sequence into one of nine gesture hooks. ACTION_DOWN records the start point and
 * schedules a delayed long-press message; ACTION_MOVE locks in a direction (up, left or right)
 * once travel passes min_distance. ACTION_UP picks a short hook from that direction and from
 * whether vertical travel exceeded the navigation-bar height. If the delayed message arrives while
 * a direction is locked, a long hook runs and the short one is suppressed at release; the hooks
 * are empty here, so a subclass supplies the behaviour.
 */
package com.talrelor.iphonexgestures.myview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.talrelor.iphonexgestures.R;

import java.lang.ref.WeakReference;

public class OnSwipeListener implements View.OnTouchListener {

    /**
     * Delay in milliseconds between ACTION_DOWN and the long-press check.
     */
    private static final int LONG_ACTION_TIME = 500;
    /**
     * Handler message code; it equals UP's value, but the two are never compared.
     */
    private static final int LONG_ACTION = 1;
    private static final int NONE = 0;
    private static final int UP = 1;
    private static final int RIGHT = 2;
    private static final int LEFT = 3;

    /**
     * Compared strictly against travel in event coordinates, so a move of exactly 100 does not
     * lock a direction.
     */
    private int min_distance = 100;// 移动距离
    private boolean locked = false;// 是否锁定状态，锁定状态直到本次动作结束时才解锁
    /**
     * Set only by the handler when a long hook runs; it stops the short hook at ACTION_UP.
     */
    private boolean lockedLong = false;// 长按是否锁定
    private float downX;
    private float downY;
    private float upY;
    private float moveX;
    private float moveY;
    private int direct = NONE;
    private final SwipeHandler mHandler = new SwipeHandler(this);
    private Context mContext;

    public OnSwipeListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                locked = false;
                lockedLong = false;
                direct = NONE;
                if (mHandler != null) {
                    if (mHandler.hasMessages(LONG_ACTION))//先移除长按，以防一些罕见的情况
                        mHandler.removeMessages(LONG_ACTION);
                    // The message fires 500 ms after the press unless ACTION_UP or ACTION_CANCEL
                    // removes it first; whether it does anything depends on the direction locked
                    // by then.
                    mHandler.sendEmptyMessageDelayed(LONG_ACTION, LONG_ACTION_TIME);
                }
                consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!locked) {// 未锁定需要判断
                    moveX = event.getX();
                    moveY = event.getY();
                    // Positive mx means the finger went left and positive my means it went up:
                    // down at x=300 and a move to x=150 gives mx=150, beyond 100, so LEFT.
                    float mx = downX - moveX;
                    float my = downY - moveY;
                    // A tie between the two axes falls to the vertical branch.
                    if (Math.abs(mx) > Math.abs(my)) {// 左右移动而不是上下移动
                        if (Math.abs(mx) > min_distance) {
                            if (mx < 0) {
                                direct = RIGHT;
                                locked = true;
                                consumed = true;
                            } else if (mx > 0) {
                                direct = LEFT;
                                locked = true;
                                consumed = true;
                            }
                        }
                    } else {// 上下移动而不是左右移动
                        if (Math.abs(my) > min_distance) {
                            // Downward travel sets nothing, so direct stays NONE and release runs
                            // no hook.
                            if (my > 0) {
                                direct = UP;
                                locked = true;
                                consumed = true;
                            }
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mHandler != null)
                    if (mHandler.hasMessages(LONG_ACTION))//移除长按动作
                        mHandler.removeMessages(LONG_ACTION);
                upY = event.getY();
                if (!lockedLong) {//如果长按则不执行短按动作
                    // 垂直移动距离超过导航栏高度才算上滑
                    boolean isUP = Math.abs(downY - upY) > mContext.getResources().getDimension(R.dimen.navi_height);
                    // 识别手势（判断什么动作）
                    switch (direct) {
                        // If navi_height resolves to 150 px, a press at y=1000 released at y=800
                        // travels 200, so an UP gesture calls swipeUp; released at y=900 it calls
                        // swipeUpDown instead.
                        case UP:
                            if (isUP) swipeUp();
                            else swipeUpDown();
                            break;
                        case RIGHT:
                            if (isUP) swipeRight();
                            else swipeRightDown();
                            break;
                        case LEFT:
                            if (isUP) swipeLeft();
                            else swipeLeftDown();
                            break;
                    }

                }
                locked = false;
                direct = NONE;
                lockedLong = false;
                break;
            // The system took the gesture away: no hook runs, and the next one starts clean.
            case MotionEvent.ACTION_CANCEL:
                if (mHandler != null)
                    mHandler.removeMessages(LONG_ACTION);
                locked = false;
                direct = NONE;
                lockedLong = false;
                break;
        }
        return consumed;
    }

    private static class SwipeHandler extends Handler {

        private final WeakReference<OnSwipeListener> mOnSwipeListener;

        public SwipeHandler(OnSwipeListener listener) {
            mOnSwipeListener = new WeakReference<OnSwipeListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the listener be collected; a message arriving after that is
            // dropped.
            OnSwipeListener onSwipeListener = mOnSwipeListener.get();
            if (onSwipeListener != null) {
                switch (msg.what) {
                    case LONG_ACTION:
                        // 识别手势（判断什么动作）
                        if (onSwipeListener.direct == UP) {
                            onSwipeListener.lockedLong = true;// 锁定长按
                            onSwipeListener.longSwipeUp();
                        } else if (onSwipeListener.direct == LEFT) {
                            onSwipeListener.lockedLong = true;// 锁定长按
                            onSwipeListener.longSwipeLeft();
                        } else if (onSwipeListener.direct == RIGHT) {
                            onSwipeListener.lockedLong = true;// 锁定长按
                            onSwipeListener.longSwipeRight();
                        }
                        break;
                }
            }
        }
    }

    public void swipeUp() {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void longSwipeUp() {
    }

    public void longSwipeLeft() {
    }

    public void longSwipeRight() {
    }

    /**
     * The three ...Down hooks run when a direction was locked but vertical travel at release
     * stayed within the navigation-bar height.
     */
    public void swipeUpDown() {
    }

    public void swipeLeftDown() {
    }

    public void swipeRightDown() {
    }

}
