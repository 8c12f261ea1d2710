/*
 * Keeps the signed-in user's id, name and type in one process-wide instance. The synchronized
 * sharedUser creates it lazily, so two threads never create two instances.
 */
package cn.j0.bo;

/**
 * 当前登录的用户, 整个应用共用一个.
 */
public class User {

    private static User sharedUser;

    private String userId;
    private String userName;
    private String userType;

    public static synchronized User sharedUser() {
        if (sharedUser == null) {
            sharedUser = new User();
        }
        return sharedUser;
    }

    /**
     * 退出登录时清空用户信息
     */
    public void release() {
        userId = null;
        userName = null;
        userType = null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
