/*
 * Defines the SQLite schema for a local database file holding USER and COURSE tables, and brings
 * older copies of that file up to date. Android's SQLiteOpenHelper calls onCreate for a new file,
 * which builds the full current tables, and onUpgrade for a file with a lower stored version,
 * which replays the column additions one version at a time.
 */
package cn.j0.component.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private final static String SQL_OF_CREATE_TABLE_USER = "" +
            "CREATE TABLE IF NOT EXISTS USER ( " +
            " ID       INTEGER PRIMARY KEY NOT NULL, " +
            "  NAME        VARCHAR(150) NOT NULL, " +
            "  USER_ID     VARCHAR(32) NOT NULL, " +
            "  USER_TYPE    INTEGER NOT NULL)";

    /**
     * The create statement already contains every column that the upgrade steps add, so a freshly
     * created database never needs onUpgrade.
     */
    private final static String SQL_OF_CREATE_TABLE_COURSE = "" +
            "CREATE TABLE IF NOT EXISTS COURSE ( " +
            " ID       INTEGER PRIMARY KEY NOT NULL, " +
            "  NAME        VARCHAR(150) NOT NULL, " +
            "  USER_ID     VARCHAR(32) NOT NULL, " +
            "  DURATION    INTEGER NOT NULL," +
            "  AUTHOR      VARCHAR(150)," +
            "  DESCRIPTION VARCHAR(300)," +
            "  TAG         VARCHAR(100)," +
            "  UPLOADED    INTEGER NOT NULL," +
            "  EXAM_ID     INTEGER NULL," +
            "  COURSE_ID   INTEGER NULL," +
            "  SUBJECT_ID  INTEGER NULL," +
            "  IS_PUBLIC   INTEGER NULL," +
            "  IS_SHARED   INTEGER NULL," +
            "  CREATE_DATETIME VARCHAR(20)," +
            "  UPDATE_DATETIME VARCHAR(20))";

    /**
     * Raising this makes the framework call onUpgrade on existing files, so a matching case for
     * the new number must be added there or the new columns will never reach old installs.
     */
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "tshow.db";

    public DBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_OF_CREATE_TABLE_COURSE);
        db.execSQL(SQL_OF_CREATE_TABLE_USER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version after oldVersion up to newVersion is applied in turn. For example, 1 to 4
        // runs cases 2, 3 and 4, adding COURSE_ID, then SUBJECT_ID, then IS_PUBLIC and IS_SHARED,
        // while 3 to 4 runs only case 4. Versions with no case are skipped silently.
        for(int index = oldVersion + 1; index <= newVersion; index++){
            String sql;
            switch (index) {
                case 2:
                    sql = "ALTER TABLE COURSE ADD COLUMN COURSE_ID INTEGER";
                    db.execSQL(sql);
                    break;
                case 3:
                    sql = "ALTER TABLE COURSE ADD COLUMN SUBJECT_ID INTEGER";
                    db.execSQL(sql);
                    break;
                case 4:
                    sql = "ALTER TABLE COURSE ADD COLUMN IS_PUBLIC INTEGER";
                    db.execSQL(sql);

                    sql = "ALTER TABLE COURSE ADD COLUMN IS_SHARED INTEGER";
                    db.execSQL(sql);
            }
        }
    }
}
