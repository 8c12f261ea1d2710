/*
 * Reads the build target from the application's manifest meta-data on every call. It returns
 * NANTONG only for the exact, case-sensitive value "nantong".
 */
package cn.j0.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用的发行版本: 清单里 application 的 meta-data "app_target" 决定, 没有时是 DEFAULT.
 */
public final class Global {

    public enum Target {
        DEFAULT, NANTONG
    }

    public static Target getAppTarget(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the application declares none. Any other value, or a failed
            // lookup, yields DEFAULT.
            if (info.metaData != null && "nantong".equals(info.metaData.getString("app_target"))) {
                return Target.NANTONG;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Target.DEFAULT;
    }
}
