/*
 * Reads and writes COURSE rows for the app through one SQLite connection opened via DBHelper. The
 * constructor opens the writable database and stores it in static fields, so every instance shares
 * whichever connection was opened last, and release closes that shared connection. Every write
 * runs inside a transaction and reports failure by returning false or 0 after printing the
 * exception, instead of throwing. Reads copy cursor rows into Item objects, turning the integer
 * flag columns into booleans where only 1 means true.
 */
package cn.j0.component.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.j0.bo.Item;

import java.util.LinkedList;

public class DBManager {

    /**
     * These fields are static, so constructing a second DBManager replaces the helper and
     * connection used by all existing instances.
     */
    private static DBHelper dbHelper = null;
    private static SQLiteDatabase db = null;

    public DBManager(Context context){
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Overwrites the editable fields of the row whose ID equals item.getId(); duration, author,
     * description, tag, subject and user are left untouched. It returns true whenever no exception
     * was thrown, which includes the case where no row matched.
     */
    public boolean updateCourse(Item item) {
        String sql = "UPDATE COURSE SET" +
                " NAME = ?," +
                " UPLOADED = ?," +
                " EXAM_ID = ?," +
                " COURSE_ID = ?," +
                " IS_PUBLIC = ?," +
                " IS_SHARED=?," +
                " UPDATE_DATETIME = ?" +
                " WHERE ID = ?";
        // The argument order must follow the placeholders above, and booleans are written as 1 or
        // 0.
        Object[] args = new Object[]{
                item.getName(),
                item.isUploaded() ? 1 : 0,
                item.getExamId(),
                item.getRefCourseId(),
                item.isPublic() ? 1 : 0,
                item.isShare() ? 1 : 0,
                item.getUpdateDatetime(),
                item.getId()};
        boolean flage = true;
        db.beginTransaction();
        try {
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            flage = false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls the change back.
            db.endTransaction();
        }
        return flage;
    }

    /**
     * Returns null when no row has this ID. Only the first matching row is read, and the cursor is
     * closed on both branches.
     */
    public Item getCourseById(int course_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM COURSE" + " WHERE "
                + " ID = " + course_id, null);

        Item item = null;
        if(cursor.moveToNext()){
            item = new Item();
            item.setId(cursor.getInt(cursor.getColumnIndex("ID")));
            item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            item.setTag(cursor.getString(cursor.getColumnIndex("TAG")));
            item.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            item.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
            item.setExamId(cursor.getInt(cursor.getColumnIndex("EXAM_ID")));
            item.setRefCourseId(cursor.getInt(cursor.getColumnIndex("COURSE_ID")));
            item.setSubjectId(cursor.getInt(cursor.getColumnIndex("SUBJECT_ID")));
            item.setUploaded(cursor.getInt(cursor.getColumnIndex("UPLOADED"))==1);
            item.setPublic(cursor.getInt(cursor.getColumnIndex("IS_PUBLIC"))==1);
            item.setShare(cursor.getInt(cursor.getColumnIndex("IS_SHARED"))==1);
            item.setCreateDatetime(cursor.getString(cursor.getColumnIndex("CREATE_DATETIME")));
            item.setUpdateDatetime(cursor.getString(cursor.getColumnIndex("UPDATE_DATETIME")));
            cursor.close();
        }else{
            cursor.close();
        }

        return item;
    }

    /**
     * Looks a course up by exam instead of by row ID; if several rows share the exam, only the
     * first row the query returns is used. As in the ID lookup, USER_ID is not copied into the
     * item.
     */
    public Item getCourseByExamId(long exam_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM COURSE" + " WHERE "
                + " EXAM_ID = " + exam_id, null);

        Item item = null;
        if(cursor.moveToNext()){
            item = new Item();
            item.setId(cursor.getInt(cursor.getColumnIndex("ID")));
            item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            item.setTag(cursor.getString(cursor.getColumnIndex("TAG")));
            item.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            item.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
            item.setRefCourseId(cursor.getInt(cursor.getColumnIndex("COURSE_ID")));
            item.setExamId(cursor.getInt(cursor.getColumnIndex("EXAM_ID")));
            item.setSubjectId(cursor.getInt(cursor.getColumnIndex("SUBJECT_ID")));
            item.setUploaded(cursor.getInt(cursor.getColumnIndex("UPLOADED"))==1);
            item.setPublic(cursor.getInt(cursor.getColumnIndex("IS_PUBLIC"))==1);
            item.setShare(cursor.getInt(cursor.getColumnIndex("IS_SHARED"))==1);
            item.setCreateDatetime(cursor.getString(cursor.getColumnIndex("CREATE_DATETIME")));
            item.setUpdateDatetime(cursor.getString(cursor.getColumnIndex("UPDATE_DATETIME")));
            cursor.close();
        }else{
            cursor.close();
        }

        return item;
    }

    /**
     * Lists the user's rows whose EXAM_ID is 0, newest first by descending ID. A null user yields
     * an empty list without touching the database.
     */
    public LinkedList<Item> getAllCourses(String user_id) {
        LinkedList<Item> items = new LinkedList<>();

        if(user_id == null){
            return items;
        }
        Item item;
        Cursor cursor = db.rawQuery("SELECT * FROM COURSE " + " WHERE "
                + "USER_ID = ?"
                +" AND EXAM_ID = 0"
                +" ORDER BY ID DESC", new String[]{user_id});
        while(cursor.moveToNext()){
            item = new Item();
            item.setId(cursor.getInt(cursor.getColumnIndex("ID")));
            item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            item.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
            item.setTag(cursor.getString(cursor.getColumnIndex("TAG")));
            item.setAuthor(cursor.getString(cursor.getColumnIndex("AUTHOR")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            item.setRefCourseId(cursor.getInt(cursor.getColumnIndex("COURSE_ID")));
            item.setExamId(cursor.getInt(cursor.getColumnIndex("EXAM_ID")));
            item.setSubjectId(cursor.getInt(cursor.getColumnIndex("SUBJECT_ID")));
            item.setUploaded(cursor.getInt(cursor.getColumnIndex("UPLOADED"))==1);
            item.setPublic(cursor.getInt(cursor.getColumnIndex("IS_PUBLIC"))==1);
            item.setShare(cursor.getInt(cursor.getColumnIndex("IS_SHARED"))==1);
            item.setCreateDatetime(cursor.getString(cursor.getColumnIndex("CREATE_DATETIME")));
            item.setUpdateDatetime(cursor.getString(cursor.getColumnIndex("UPDATE_DATETIME")));
            items.add(item);
        }
        cursor.close();

        return items;
    }

    /**
     * Success means only that the statement ran without an exception, so deleting an ID that does
     * not exist still returns true.
     */
    public boolean deleteCourseById(int course_id) {
        String sql = String.format("DELETE FROM COURSE WHERE ID = %d", course_id);
        boolean flage = true;
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            flage = false;
        } finally {
            db.endTransaction();
        }
        return flage;
    }

    /**
     * Removes every course for all users at once, in a single transaction.
     */
    public boolean deleteAllCourses() {
        String sql = "DELETE FROM COURSE";
        boolean flage = true;
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            flage = false;
        } finally {
            db.endTransaction();
        }
        return flage;
    }

    /**
     * Inserts a new course and returns the ID SQLite assigned, or 0 if the insert or the ID lookup
     * threw. COURSE_ID, IS_PUBLIC and IS_SHARED are not written, so they stay null until
     * updateCourse sets them.
     */
    public int addCourse(Item item) {
        // Passing NULL for the INTEGER PRIMARY KEY column ID lets SQLite pick the next row id.
        String sql = "INSERT INTO COURSE (ID,NAME,AUTHOR,CREATE_DATETIME,UPDATE_DATETIME,DURATION,DESCRIPTION,TAG,UPLOADED,EXAM_ID,SUBJECT_ID,USER_ID) VALUES (NULL,?,?,?,?,?,?,?,?,?,?,?);";
        Object[] args = new Object[]{
                item.getName(),
                item.getAuthor(),
                item.getCreateDatetime(),
                item.getUpdateDatetime(),
                item.getDuration(),
                item.getDescription(),
                item.getTag(),
                item.isUploaded() ? 1 : 0,
                item.getExamId(),
                item.getSubjectId(),
                item.getUserId()};
        int course_id = 0;
        //判断是否添加成功
        db.beginTransaction();
        try {
            db.execSQL(sql, args);
            // 获取id最后值
            String queryCourseIdSql = "select last_insert_rowid() from COURSE";
            Cursor cursor = db.rawQuery(queryCourseIdSql, null);
            if (cursor.moveToFirst()) {
                course_id = cursor.getInt(0);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return course_id;
    }

    /**
     * Closes the shared static connection, so every DBManager instance loses access until a new
     * one is constructed.
     */
    public void release() {
        db.close();
    }
}
