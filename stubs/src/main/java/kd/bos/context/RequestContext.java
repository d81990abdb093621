/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the context of the current request: user and organisation, set by the form runner.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1900000000000000001L;
    private String userName = "admin";
    private long orgId = 0L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
