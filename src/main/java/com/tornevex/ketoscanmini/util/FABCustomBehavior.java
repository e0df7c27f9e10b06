/*
 * Hides a FloatingActionButton in a CoordinatorLayout while content scrolls forward and shows it
 * again when content scrolls back, using the vertical nested scrolls it accepts. It also declares
 * a dependency on any AppBarLayout sibling, and whenever that view changes it lifts the button by
 * its own height plus its bottom margin.
 */
package com.tornevex.ketoscanmini.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FABCustomBehavior extends CoordinatorLayout.Behavior<FloatingActionButton>{

    private static final String TAG = "FABCustomBehavior";

    public FABCustomBehavior() {
        super();
    }

    /**
     * CoordinatorLayout uses this (Context, AttributeSet) constructor when the behaviour is named
     * in a layout file.
     */
    public FABCustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Accepting vertical scrolls here is what makes the coordinator deliver the onNestedScroll
     * calls below.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes) {
        // Ensure we react to vertical scrolling
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    // 스크롤 방향에 따라 버튼 숨기기/보이기
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        MyLog.log(TAG, "dyConsumed : " + dyConsumed);

        // A positive dyConsumed means the content moved toward its end. The visibility checks stop
        // the hide or show animation from being restarted on every scroll event.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            MyLog.log("FABCustomBehavior", "onNestedScroll dyConsumed > 0 && child.getVisibility() == View.VISIBLE");
            // hide() alone leaves the button GONE, and the coordinator sends no nested scroll to
            // a GONE child, so the show() below would never come; INVISIBLE keeps it listening.
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            MyLog.log("FABCustomBehavior", "onNestedScroll dyConsumed < 0 && child.getVisibility() != View.VISIBLE");
            // show() restores the button whether it was left INVISIBLE or GONE.
            child.show();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Returning true for AppBarLayout makes the coordinator call onDependentViewChanged each
        // time the app bar moves or resizes.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // 스크롤 될 때 버튼 위치 변경
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)child.getLayoutParams();

            int fabBottomMargin = lp.bottomMargin;
            // The offset does not depend on the app bar's position. A 168 px button with a 48 px
            // bottom margin is moved up by 216 px on every change.
            child.setTranslationY(-(child.getHeight() + fabBottomMargin));
        }
        // Returning true tells the coordinator the child's position changed.
        return true;
    }
}
