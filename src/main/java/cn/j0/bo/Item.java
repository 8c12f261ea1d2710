/*
 * Carries one course record as plain properties with no validation: ints start at 0, strings at
 * null and flags at false until they are set. Callers tell the kinds of course apart from examId.
 * The two timestamps are kept as formatted strings rather than parsed dates.
 */
package cn.j0.bo;

/**
 * 一门课程: 本地的私人课程, 公共课程, 试题或问答. examId 为 0 的是普通课程.
 */
public class Item {

    private int id;
    /**
     * If it is never set it stays 0, so a freshly built Item counts as an ordinary course until
     * setExamId gives it a nonzero value.
     */
    private int examId;
    private int refCourseId;
    private int subjectId;
    private int duration;
    private int likeCount;
    private String name;
    private String tag;
    private String author;
    private String description;
    private String userId;
    /**
     * The format is fixed-width with the largest unit first, so comparing two such strings as text
     * orders them by time, provided both follow the format exactly.
     */
    private String createDatetime; // "yyyy-MM-dd HH:mm:ss"
    private String updateDatetime; // "yyyy-MM-dd HH:mm:ss"
    private String itemCoverURL;
    private String courseVideoURL;
    private boolean uploaded;
    /**
     * The field is named isPublic, so its accessors are isPublic() and setPublic(). The setter's
     * parameter shadows the field, which is why it needs this.
     */
    private boolean isPublic;
    private boolean share;
    /**
     * Its getter applies the is-prefix rule for booleans literally, which gives isHasTShow().
     */
    private boolean hasTShow;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public int getRefCourseId() {
        return refCourseId;
    }

    public void setRefCourseId(int refCourseId) {
        this.refCourseId = refCourseId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public String getItemCoverURL() {
        return itemCoverURL;
    }

    public void setItemCoverURL(String itemCoverURL) {
        this.itemCoverURL = itemCoverURL;
    }

    public String getCourseVideoURL() {
        return courseVideoURL;
    }

    public void setCourseVideoURL(String courseVideoURL) {
        this.courseVideoURL = courseVideoURL;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isHasTShow() {
        return hasTShow;
    }

    public void setHasTShow(boolean hasTShow) {
        this.hasTShow = hasTShow;
    }
}
