/*
 * Shows a modal progress dialog with a spinner and an optional message, shared per Context through
 * getInstance. show puts the dialog back in its spinner state and cancels any pending close.
 * dismissWithFailure swaps the spinner for the failure icon, sets the message and schedules
 * dismissTask on a main-looper handler, so the close runs on the UI thread after
 * FAILURE_SHOW_MILLIS.
 */
package cn.j0.androidhud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.j0.R;

/**
 * 进度提示框: 转圈加文字; dismissWithFailure 显示失败图标和信息, 片刻后关闭.
 * 同一个 Context 共用一个.
 */
public class ZProgressHUD extends Dialog {

    private static final int FAILURE_SHOW_MILLIS = 1500;

    private static ZProgressHUD instance;
    private static Context instanceContext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public static synchronized ZProgressHUD getInstance(Context context) {
        // Contexts are compared by identity, so a call with a different Context replaces the
        // shared dialog, and the old one is never returned again even if it is still showing.
        if (instance == null || instanceContext != context) {
            instance = new ZProgressHUD(context);
            instanceContext = context;
        }
        return instance;
    }

    private ZProgressHUD(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        TextView textView = (TextView) findViewById(R.id.textview_message);
        textView.setText(message);
        textView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        // Without this, a close scheduled by an earlier dismissWithFailure would shut the newly
        // shown dialog before the 1500 ms had passed.
        handler.removeCallbacks(dismissTask);
        findViewById(R.id.imageview_progress_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.imageview_failure).setVisibility(View.GONE);
        super.show();
    }

    public void dismissWithFailure(String message) {
        if (!isShowing()) {
            show();
        }
        setMessage(message);
        findViewById(R.id.imageview_progress_spinner).setVisibility(View.GONE);
        findViewById(R.id.imageview_failure).setVisibility(View.VISIBLE);
        handler.postDelayed(dismissTask, FAILURE_SHOW_MILLIS);
    }
}
