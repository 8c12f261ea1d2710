/*
 * Static helpers for centred toasts, dp and px conversion, pen-to-screen coordinate scaling, and a
 * network connectivity check. The unit conversions read the display density from the given context
 * each time. The coordinate helpers only need the target pixel extent.
 */
package cn.j0.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

/**
 * UI tools
 */
public final class UI {

    /**
     * 显示短信息
     *
     * @param activity
     * @param text     msg
     */
    public static void showShortMsgForActivity(Context activity, String text) {
        Toast t = Toast.makeText(activity, text, Toast.LENGTH_SHORT); //other is LENGTH_LONG
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * 显示长信息
     *
     * @param activity
     * @param text     msg
     */
    public static void showLongMsgForActivity(Activity activity, String text) {
        Toast t = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context ctx, float dpValue) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: density 2.0 and 10.3dp give 20.6 + 0.5
        // = 21.1, so 21.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context ctx, float pxValue) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 45px at density 2.0 gives 22.5 + 0.5 = 23.
        return (int) (pxValue / scale + 0.5f);
    }

    //得到anoto坐标系转屏幕坐标系（X坐标）
    public static int getAnotoAuToPixelX(int auX, int pixelX){
        float rateX;
        rateX = 5600f / pixelX;
        // This is auX * pixelX / 5600, truncated: auX 2800 with pixelX 1080 gives 540. A pixelX of
        // 0 makes the rate infinite and the result 0.
        return (int)((float) auX / rateX);
    }

    //得到anoto坐标系转屏幕坐标系（Y坐标）
    public static int getAnotoAuToPixelY(int auY, int pixelY){
        float rateY;
        rateY = 3786f / pixelY;
        // Same scaling with 3786 as the divisor: auY 1893 with pixelY 1920 gives 960.
        return (int)((float) auY / rateY);
    }

    /**
     * network connectivity
     * @param ctx   context.
     * @return  {@code true} if connected, otherwise false.
     */
    public static boolean networkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return !(info == null || !info.isConnected());
    }
}
