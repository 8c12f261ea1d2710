/*
 * Static version of IBOutletActivity's field binding that works for any Activity and can fill
 * fields on a separate holder object. Id names are always resolved through the activity's
 * resources and package. Views are searched in the given root when one is passed, otherwise in the
 * activity's window.
 */
package cn.j0.iboutlet.lib;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * helper class
 */
public final class IBOutletHelper {

    public static void connect(Activity activity) {
        connect(activity, null, null);
    }

    public static void connect(Activity activity, View root) {
        // The activity itself becomes the target object, and the lookup is scoped to root.
        connect(activity, activity, root);
    }

    public static void connect(Activity activity, Object o) {
        connect(activity, o, null);
    }

    public static void connect(Activity activity, Object o, View root) {
        // A null target means the activity's own declared fields are scanned and set; inherited
        // fields are skipped.
        Class clazz = o == null ? activity.getClass() : o.getClass();
        Field[] fields = clazz.getDeclaredFields();
        o = o == null ? activity : o;
        for (Field f : fields) {
            if (f.getAnnotation(IBOutlet.class) != null) {
                f.setAccessible(true);
                IBOutlet outlet = f.getAnnotation(IBOutlet.class);
                final int id = activity
                        .getResources()
                        .getIdentifier(outlet.value(), "id", activity.getPackageName());
                try {
                    // Non-null fields are kept, so an earlier binding or manual assignment is
                    // never overwritten.
                    if (f.get(o) == null) {
                        f.set(o, root == null ? activity.findViewById(id) : root.findViewById(id));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
