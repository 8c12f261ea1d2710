/*
 * Central constants for a courseware client: server URL templates built on one base address, key
 * strings for user data, on-device storage paths, and drawing and UI values. The URL templates
 * hold String.format placeholders (%s for strings, %d for integers) that callers must fill in the
 * order they appear. A non-integer argument for a %d slot throws IllegalFormatConversionException
 * at format time. The storage paths are relative, and callers append them to a storage root:
 * BitmapTools prepends SDCard.path() to DATA_TMP_PATH.
 */
package cn.j0.config;

/**
 * 配置文件
 */
public final class Config {
    /**
     * Base for every URL below except URL_CHECK_UPGRADE, which repeats the host literally, so
     * changing this does not move that one. It ends in a slash, so appended paths must not start
     * with one.
     */
    public static final String URL_CONTEXT = "http://www.courseware.example/";
    /************************************************************************/
    /*                          MicroCourse URL                                */

    /**
     * public course
     * user_id pagenumber pagesize keyword, category
     */
    public static final String MICRO_COURSE_URL = URL_CONTEXT + "microcourse/client/microcourselist.html?user_id=%s&page=%d&page_size=%d&keyword=%s&category_id=%d";
    /**
     * public upload dir to server
     * user_id
     */
    public static final String CHOOSE_UPLOAD_DIR = URL_CONTEXT + "microcourse/client/selectfolder.html?user_id=%s";
    /**
     * Takes only the user id string, with no paging or filter arguments.
     */
    public static final String ONLINE_COURSE_URL = URL_CONTEXT + "microcourse/client/getmymicrocourse.html?user_id=%s";
    /**
     * Same placeholder order as MICRO_COURSE_URL: user id, page, page size, keyword, category id.
     */
    public static final String FAV_COURSE_URL = URL_CONTEXT + "microcourse/client/myfavorite.html?user_id=%s&page=%d&page_size=%d&keyword=%s&category_id=%d";
    public static final String UPLOAD_URL = URL_CONTEXT + "microcourse/client/upload.html?user_id=%s";
    /**
     * User id string first, then the integer course id; the query names here are userid and
     * courseid, not user_id.
     */
    public static final String PUSH_URL = URL_CONTEXT + "app/push/userselect.html?userid=%s&courseid=%d";
    /**
     * Order is integer cid, userid string, page, page_size, keyword string, then the integer
     * qaMcAnswered flag.
     */
    public static final String QUESTION_URL = URL_CONTEXT + "question/getquestions.html?cid=%d&userid=%s&page=%d&page_size=%d&keyword=%s&qaMcAnswered=%d";
    public static final String GROUP_COURSE_URL = URL_CONTEXT + "microcourse/client/getgroupmicrocourse.html?user_id=%s";
    /**
     * Has no placeholders; a resource path is concatenated directly after the trailing slash.
     */
    public static final String DOC_PAGE_IMG_URL = URL_CONTEXT + "resources/";
    /************************************************************************/
    /*                               Exam URL                                */
    public static final String EXAM_URL = URL_CONTEXT + "exam/app/myelib/getexams.html?cid=%d&userid=%s&page=%d&page_size=%d&keyword=%s&examMcFinish=%d";
    /**
     * Integer id comes before the userid string, the reverse of most templates here.
     */
    public static final String UPLOAD_EXAM_URL = URL_CONTEXT + "exam/app/myelib/uploadtshow.html?id=%d&userid=%s";

    /************************************************************************/
    /*                           User Document URL                          */
    public static final String USER_DOC_CATEGORY_URL = URL_CONTEXT + "docapi/category.html?userid=%s&visibility=%d";
    /**
     * Here cid is a %s string slot, unlike the %d cid in QUESTION_URL and EXAM_URL.
     */
    public static final String USER_DOC_LIST_URL = URL_CONTEXT + "docapi/doclist.html?userid=%s&cid=%s&visibility=%d";

    /************************************************************************/
    /*                              Login URL                                */
    public static final String LOGIN_URL = URL_CONTEXT + "app/login.html";
    public static final String PARTNER_LOGIN_URL = URL_CONTEXT + "api2/partner/partnerlogin";


    public static final String UPGRADE_DATA_KEY = "kUpgradeDataKey";
    /**
     * {"username":"foo","nickname":"foobar","type":"main","pen_number":1,"md5_hash":"xxxxx"}
     *
     */
    public static final String USER_NAME_KEY = "kUserLoginNameKey";
    /**
     * The key strings, not the constant names, identify entries: this one is "kUserNameKey"
     * although USER_NAME_KEY is the login-name key. Renaming a constant is harmless, but changing
     * a string is not.
     */
    public static final String USER_NICKNAME_KEY = "kUserNameKey";
    public static final String USER_TYPE_KEY = "kUserTypeKey";
    public static final String USER_PEN_KEY = "kUserPenKey";
    public static final String USER_MD5_KEY = "kUserMd5Key";
    public static final String USER_TAB_KEY = "kUserTabKey";
    /**
     * current tab category id
     */
    public static final String USER_LAST_CATEGORY_KEY = "kUserCategoryKey";
    public static final String SHOW_CREATE_TIP = "kTipKey";
    /**
     * Built on URL_CONTEXT, unlike URL_CHECK_UPGRADE on the next line.
     */
    public static final String URL_SUBMIT_CRASH = URL_CONTEXT + "software/submitcrashlog.html";
    public static final String URL_CHECK_UPGRADE = "http://www.courseware.example/software/upgrade.html";

    /**
     * 数据存放目录{@value}
     */
    public static final String DATA_PATH = "/TShow/";
    /**
     * 数据缓存目录{@value}
     */
    public static final String DATA_CACHE_PATH = DATA_PATH + "Cache/";
    /**
     * 存放临时文件目录{@value}
     */
    public static final String DATA_TMP_PATH = DATA_PATH + "Tmp/";
    /**
     * 存放用户文档资源目录{@value}
     */
    public static final String USER_SUBJECT_FILE_PATH = DATA_PATH + "user.catetory";

    /**
     * The three widths are ordered small < default < big.
     */
    public static final float LINE_WIDTH_DEFAULT = 3.0f;
    public static final float LINE_WIDTH_SMALL = 2.0f;
    public static final float LINE_WIDTH_BIG = 5.0f;

    public static final int ERASER_WIDTH = 60;

    /**
     * Both colours are ARGB ints with full 0xFF alpha.
     */
    public static final int TOOLBAR_BUTTON_PRESS_COLOR = 0xFFA3AAAA;
    public static final int ACTION_SHEET_BUTTON_PRESSED_COLOR = 0xFFDFDFDF;

    public static final int DO_SCAN_AFTER_ENABLE = 1;
}
