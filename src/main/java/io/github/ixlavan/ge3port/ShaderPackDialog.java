/*
 * Shows a modal progress panel while ShaderPackBuilder.build runs on a background thread, and
 * forwards each progress report to the bar, the percentage and the stage label through
 * runOnUiThread. The button and the worker share a one-element cancelled flag, which the builder
 * reads through Progress.cancelled(). A second flag, closed, guards the single finishing task.
 * Whether the build returns, throws Cancelled, or fails with an IOException, RuntimeException or
 * OutOfMemoryError, the worker posts one UI-thread task that dismisses the dialog and passes
 * onDone the result, an error text, or null. show builds views and shows a Dialog, so it must be
 * called on the UI thread.
 */
package io.github.ixlavan.ge3port;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Modal progress dialog that runs {@link ShaderPackBuilder} on a worker thread
 * and shows its progress.
 *
 * <p>Hardware BACK is swallowed and touches outside are ignored; the only way
 * out is the button, which asks the build to stop ("Skip and start the game"
 * or "Cancel").
 */
final class ShaderPackDialog {

    /**
     * Static-only holder; never instantiated.
     */
    private ShaderPackDialog() {
    }

    /**
     * Starts the build. {@code onDone} runs on the UI thread once, with the
     * builder's result, an error message, or null when the build was stopped.
     */
    static void show(Activity activity, File game, boolean cn, boolean allowSkip,
                     java.util.function.Consumer<String> onDone) {
        float d = activity.getResources().getDisplayMetrics().density;
        // Converts dp to whole pixels by rounding, e.g. at density 2.75, 22dp gives 60.5, which
        // rounds to 61px.
        java.util.function.IntUnaryOperator dp = v -> Math.round(v * d);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true consumes every BACK event, both down and up; other keys return false and
        // pass on.
        dialog.setOnKeyListener((d2, code, ev) -> code == KeyEvent.KEYCODE_BACK); // swallow back

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp.applyAsInt(22), dp.applyAsInt(18), dp.applyAsInt(22), dp.applyAsInt(16));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xF2201010);
        panel.setStroke(dp.applyAsInt(2), 0xFFC49646);
        panel.setCornerRadius(dp.applyAsInt(6));
        root.setBackground(panel);

        TextView title = new TextView(activity);
        title.setText(cn ? "\u6b63\u5728\u751f\u6210\u7740\u8272\u5668\u5305" : "Making the shader pack");
        title.setTextColor(0xFFE2B65C);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        root.addView(title);

        TextView desc = new TextView(activity);
        desc.setText(cn
                ? "\u4ece\u6e38\u620f\u6587\u4ef6\u4e2d\u8bfb\u53d6\u5168\u90e8\u7740\u8272\u5668\uff0c\u4e4b\u540e\u4f1a\u9884\u5148\u7f16\u8bd1\uff0c\u65b0\u533a\u57df\u548c\u7279\u6548\u9996\u6b21\u51fa\u73b0\u65f6\u4e0d\u518d\u5361\u987f\u3002\u53ea\u9700\u4e00\u6b21\uff0c\u7ea6\u4e24\u5206\u949f\u3002"
                : "Reading every shader from the game files, so they're prepared ahead and new areas and effects don't stutter the first time. Only once, about two minutes.");
        desc.setTextColor(0xFFF0E4C8);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc.setPadding(0, dp.applyAsInt(6), 0, dp.applyAsInt(12));
        root.addView(desc);

        // The horizontal style gives a determinate bar that setProgress can drive; the default
        // style is an indeterminate spinner.
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFE2B65C));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF4A2A18));
        // -1 is MATCH_PARENT, so the bar spans the panel's width inside its padding, at a fixed
        // 14dp height.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp.applyAsInt(14)));

        LinearLayout foot = new LinearLayout(activity);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, dp.applyAsInt(6), 0, dp.applyAsInt(10));
        TextView stage = new TextView(activity);
        stage.setTextColor(0xFFB8A888);
        stage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        stage.setText(cn ? "\u51c6\u5907\u4e2d\u2026" : "Starting\u2026");
        // Zero width with weight 1 makes the stage label take all spare width, which pushes the
        // percentage to the right edge; -2 is WRAP_CONTENT.
        foot.addView(stage, new LinearLayout.LayoutParams(0, -2, 1));
        TextView pct = new TextView(activity);
        pct.setTextColor(0xFFF0E4C8);
        pct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        pct.setTypeface(Typeface.DEFAULT_BOLD);
        pct.setText("0%");
        foot.addView(pct);
        root.addView(foot);

        Button action = new Button(activity);
        action.setAllCaps(false);
        action.setText(allowSkip
                ? (cn ? "\u8df3\u8fc7\u5e76\u5f00\u59cb\u6e38\u620f" : "Skip and start the game")
                : (cn ? "\u53d6\u6d88" : "Cancel"));
        action.setTextColor(0xFFF0E4C8);
        GradientDrawable btn = new GradientDrawable();
        btn.setColor(0xFF3E2616);
        btn.setStroke(dp.applyAsInt(1), 0xFFC49646);
        btn.setCornerRadius(dp.applyAsInt(6));
        action.setBackground(btn);
        action.setMinHeight(dp.applyAsInt(48));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        // In a vertical LinearLayout this gravity places the button at the end side instead of
        // stretching it.
        bp.gravity = Gravity.END;
        root.addView(action, bp);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets only the rounded, stroked panel show.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Keeps the display awake while the dialog window is visible during the long build.
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Screen width less a 16dp margin on each side, at most 560dp.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp.applyAsInt(32),
                    dp.applyAsInt(560));
            w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // One-element arrays let the lambdas below change state that they capture as effectively
        // final locals. cancelled is set on the UI thread and read by the worker. closed is
        // touched only on the UI thread.
        final boolean[] cancelled = new boolean[]{false};
        final boolean[] closed = new boolean[]{false};
        action.setOnClickListener(v -> {
            // The builder polls this flag and stops with Cancelled.
            cancelled[0] = true;
            // Disabling stops repeat clicks; the dialog stays open until the worker posts its
            // finishing task.
            action.setEnabled(false);
            action.setText(cn ? "\u6b63\u5728\u505c\u6b62\u2026" : "Stopping\u2026");
        });
        dialog.show();
        action.requestFocus();

        Thread worker = new Thread(() -> {
            // Runs the build at the platform's default thread priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            String outcome = null;
            try {
                outcome = ShaderPackBuilder.build(game, new ShaderPackBuilder.Progress() {
                    @Override public void at(String s, int percent) {
                        // The builder reports from the worker thread, so each report is posted to
                        // the UI thread before the views are touched.
                        activity.runOnUiThread(() -> {
                            bar.setProgress(percent);
                            pct.setText(percent + "%");
                            stage.setText(s);
                        });
                    }
                    @Override public boolean cancelled() {
                        return cancelled[0];
                    }
                });
            } catch (ShaderPackBuilder.Cancelled ignored) {
                // Stopped by the user: reported as null.
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // Memory exhaustion is caught as well, so it is reported as text instead of ending
                // the thread uncaught.
                outcome = (cn ? "\u65e0\u6cd5\u751f\u6210\u7740\u8272\u5668\u5305\uff1a" : "Couldn't make the shader pack: ") + e.getMessage();
            }
            // A final copy is needed for the lambda to capture.
            final String result = outcome;
            activity.runOnUiThread(() -> {
                // Only this task sets closed, so the guard keeps dismiss and onDone from running
                // twice.
                if (closed[0]) {
                    return;
                }
                closed[0] = true;
                // Only a result or an error fills the bar; a stop (null) leaves it where it was.
                if (result != null) {
                    bar.setProgress(100);
                    pct.setText("100%");
                }
                try {
                    // dismiss can throw once the activity's window is gone; catching it lets
                    // onDone still run.
                    dialog.dismiss();
                } catch (RuntimeException ignored) {
                    // The window may already be gone.
                }
                onDone.accept(result);
            });
        }, "ShaderPackBuild");
        worker.start();
    }
}
