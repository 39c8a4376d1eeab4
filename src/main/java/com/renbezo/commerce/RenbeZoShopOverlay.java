/*
 * Full-window dimmed overlay that hosts a portal view inside padding tracking system bars, display
 * cutouts and the on-screen keyboard. show attaches it to the activity content, switches the
 * window to adjust-resize, starts a layout listener that measures keyboard overlap, takes focus
 * and asks for insets; dismiss undoes each step and restores the earlier input mode and focus.
 * onMeasure turns insets, overlap, a fixed margin and a width cap into padding. Back and Escape
 * are routed to the supplied runnable, and show must precede dismiss.
 */
package com.renbezo.commerce;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class RenbeZoShopOverlay extends FrameLayout {
    private final Activity activity;
    private final Runnable back;
    private final int margin;
    /**
     * Read at construction, so dismiss restores the mode in force before show switched it.
     */
    private final int previousInputMode;
    private final Rect visibleFrame = new Rect();
    private final int[] screenPosition = new int[2];
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private int insetBottom;
    private int keyboardOverlap;
    /**
     * Pixels of this view below the visible window frame, e.g. top 0, height 2000, visible bottom
     * 1300 gives 700; relayout only on change, so a layout that leaves overlap unchanged does not
     * trigger another pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayout = () -> {
        getWindowVisibleDisplayFrame(visibleFrame);
        getLocationOnScreen(screenPosition);
        int obscured = Math.max(0, screenPosition[1] + getHeight() - visibleFrame.bottom);
        if (obscured != keyboardOverlap) {
            keyboardOverlap = obscured;
            requestLayout();
        }
    };
    private View previousFocus;

    RenbeZoShopOverlay(Activity activity, View portal, Runnable back) {
        super(activity);
        this.activity = activity;
        this.back = back;
        // 8dp margin around the panel on every side.
        margin = Math.round(8 * getResources().getDisplayMetrics().density);
        previousInputMode = activity.getWindow().getAttributes().softInputMode;
        previousFocus = activity.getCurrentFocus();
        setBackgroundColor(0x64000000);
        // Clickable so taps on the scrim are consumed instead of reaching views underneath.
        setClickable(true);
        setFocusableInTouchMode(true);
        addView(portal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setOnApplyWindowInsetsListener((view, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetRight = insets.getSystemWindowInsetRight();
            insetTop = insets.getSystemWindowInsetTop();
            insetBottom = insets.getSystemWindowInsetBottom();
            float density = getResources().getDisplayMetrics().density;
            // A bottom inset this tall is the keyboard, which keyboardOverlap handles.
            if (insetBottom > Math.round(96 * density)) insetBottom = 0;
            // On P and later the cutout safe area widens any inset that is smaller than it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                insetLeft = Math.max(insetLeft, insets.getDisplayCutout().getSafeInsetLeft());
                insetRight = Math.max(insetRight, insets.getDisplayCutout().getSafeInsetRight());
                insetTop = Math.max(insetTop, insets.getDisplayCutout().getSafeInsetTop());
                insetBottom = Math.max(insetBottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
            // On R and later these typed insets replace all earlier values and leave out the
            // keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                insetLeft = systemInsets.left;
                insetRight = systemInsets.right;
                insetTop = systemInsets.top;
                insetBottom = systemInsets.bottom;
            }
            requestLayout();
            // Insets are returned unconsumed so the portal child still receives them.
            return insets;
        });
    }

    void show() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Adjust-resize lets the visible frame shrink when the keyboard opens, which the layout
        // listener measures.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);
        requestFocus();
        // Forces an inset pass so padding is right on the first layout.
        requestApplyInsets();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int available = MeasureSpec.getSize(widthSpec);
        int panel = Math.round(1180 * getResources().getDisplayMetrics().density);
        // Centers a panel at most 1180dp wide: 3000px available, density 2, no insets, margin 16
        // gives (3000-32-2360)/2 = 304 per side; narrower screens clamp to 0.
        int horizontal = Math.max(0, (available - insetLeft - insetRight
                - margin * 2 - panel) / 2);
        setPadding(insetLeft + margin + horizontal, insetTop + margin,
                insetRight + margin + horizontal, Math.max(insetBottom, keyboardOverlap) + margin);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Other keys go on to the focused child, such as the portal.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getKeyCode() != KeyEvent.KEYCODE_ESCAPE) {
            return super.dispatchKeyEvent(event);
        }
        // Both down and up are consumed, so back runs once per press, on release.
        if (event.getAction() == KeyEvent.ACTION_UP) back.run();
        return true;
    }

    void dismiss() {
        getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        // Restores only if the mode is still adjust-resize, so a mode someone else set meanwhile
        // is kept.
        if (activity.getWindow().getAttributes().softInputMode
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            activity.getWindow().setSoftInputMode(previousInputMode);
        }
        // Focus returns only to a view still attached; the reference is then dropped.
        if (previousFocus != null && previousFocus.isAttachedToWindow()) previousFocus.requestFocus();
        previousFocus = null;
    }
}
