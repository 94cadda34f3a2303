/*
 * Replacement for KProgressHUD (com.kaopiz:kprogresshud), written for this project because the
 * package registry does not serve that library. Not the library's code: a plain spinner dialog
 * with the calls the app makes.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dimmed, centred spinner in a dark rounded box, shown as a dialog over the given context's
 * window. Built with create(...) and the chained setters, then show(); dismiss() hides it.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private static final int BOX_DP = 80;
    private static final int CORNER_DP = 10;
    private static final int BOX_COLOR = 0xb0000000;

    private final Dialog dialog;

    private KProgressHUD(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        GradientDrawable box = new GradientDrawable();
        box.setColor(BOX_COLOR);
        box.setCornerRadius(CORNER_DP * density);

        FrameLayout content = new FrameLayout(context);
        content.setBackground(box);
        int boxSize = Math.round(BOX_DP * density);
        content.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.setMinimumWidth(boxSize);
        content.setMinimumHeight(boxSize);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER);
        }
        setDimAmount(0);
        setCancellable(true);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * Only the spinning, indeterminate style is offered, and it is the one shown.
     */
    public KProgressHUD setStyle(Style style) {
        if (style == null) {
            throw new NullPointerException("style must not be null");
        }
        return this;
    }

    /**
     * Whether Back dismisses the HUD.
     */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(false);
        return this;
    }

    /**
     * A spin speed factor, 1 being the normal speed. This replacement shows the platform's spinner,
     * which keeps its own speed, so the value is only checked.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("animation speed must be positive: " + scale);
        }
        return this;
    }

    /**
     * How much the screen behind darkens, from 0 (not at all) to 1 (black).
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount < 0 || dimAmount > 1) {
            throw new IllegalArgumentException("dim amount must be between 0 and 1: " + dimAmount);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = dimAmount;
            window.setAttributes(attributes);
        }
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
