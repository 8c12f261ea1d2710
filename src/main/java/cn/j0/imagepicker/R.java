package cn.j0.imagepicker;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class string {
            public static final int app_name = 2131230721;
            /** Button title, cancel button

             UI Text, Alert Button: Cancel
             */
            public static final int lab_cancel = 2131230724;
            /** Button title, capture video.

             This will appear in the options displayed by an action sheet.

             UI Text, Action Sheet Button: Capture Video
             */
            public static final int lab_capture_video = 2131230725;
            /** Button title, choose from gallery.

             This will appear in the options displayed by an action sheet.

             UI Text, Action Sheet Button: Choose from Gallery
             */
            public static final int lab_choose_from_gallery = 2131230726;
            /** Action sheet title

             UI Text, Action Sheet: Choose an option
             */
            public static final int lab_choose_option = 2131230727;
            /** Button title, OK button

             UI Text, Alert button: OK
             */
            public static final int lab_ok = 2131230728;
            /** Button title, take picture.

             This will appear in the options displayed by an action sheet.

             UI Text, Action Sheet Button: Take Picture
             */
            public static final int lab_take_picture = 2131230729;
        }
}
