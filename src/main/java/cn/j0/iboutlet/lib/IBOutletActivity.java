/*
 * Activity base class that adds shorthand view lookup and reflective filling of fields marked with
 * IBOutlet. IBOutlet() must run after the content view exists, or the lookups find nothing.
 */
package cn.j0.iboutlet.lib;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * 用于在Activity中快捷获得视图ID
 */
public class IBOutletActivity extends Activity {

    public View $(int id) {
        return findViewById(id);
    }

    public <T extends View> T $(int id, Class<T> clazz) {
        // A view of another type makes cast throw ClassCastException; a missing view stays null.
        return clazz.cast($(id));
    }

    public void IBOutlet() {
        IBOutlet(null);
    }

    public void IBOutlet(View root) {
        Class clazz = this.getClass();
        // Only the fields declared by the runtime subclass are scanned, not those inherited from
        // superclasses.
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (f.getAnnotation(IBOutlet.class) != null) {
                f.setAccessible(true);
                IBOutlet outlet = f.getAnnotation(IBOutlet.class);
                final int id = IBOutletActivity.this
                        .getResources()
                        .getIdentifier(outlet.value(), "id", getPackageName());
                try {
                    // Fields that are already set are left unchanged, so repeated calls only fill
                    // the gaps.
                    if (f.get(this) == null) {
                        f.set(this, root == null ? $(id) : root.findViewById(id));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
