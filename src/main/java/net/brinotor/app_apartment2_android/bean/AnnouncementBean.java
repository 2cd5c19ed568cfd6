/*
 * Holds a Gson-parsed announcement response: Status, Message and role_id strings plus a content
 * list of announcements. Each announcement carries its number, title, body text, picture, creation
 * and end dates, a data count, a status and an ac_name. It also holds good and nogood counts with
 * a goodFlag string, and auth_modify, auth_delete and auth_verify flags. All values are stored as
 * the server sends them.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AnnouncementBean implements Serializable {
    static final long serialVersionUID = 727566175025940653L;
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;
    /**
     * Read from the key role_id and kept as a String.
     */
    @SerializedName("role_id")
    private String roleId;


    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Declared after the accessors but mapped the same way, from the key "content" by field name;
     * null when absent.
     */
    private List<Content> content;

    /**
     * Static and Serializable, so an announcement can be serialized without the outer bean.
     */
    public static class Content implements Serializable {

        static final long serialVersionUID = 727566175025940653L;
        @SerializedName("ann_no")
        private String annNo;

        private String title;

        /**
         * Also read from a key named "content", but one level down inside each announcement. Here
         * it holds a String, while the outer "content" holds the list.
         */
        private String content;

        @SerializedName("data_count")
        private String dataCount;

        @SerializedName("auth_verify")
        private String authVerify;

        /**
         * Dates and counts arrive as Strings and are stored unparsed.
         */
        @SerializedName("crt_date")
        private String crtDate;

        private String pic;

        /**
         * The auth_* flags are Strings as sent; this class does not interpret them.
         */
        @SerializedName("auth_delete")
        private String authDelete;

        @SerializedName("ann_status")
        private String annStatus;

        @SerializedName("auth_modify")
        private String authModify;

        private String edate;

        /**
         * good and nogood are ints, so a missing key reads as 0.
         */
        private int nogood;

        /**
         * The JSON key is camel-case "goodFlag", which differs from the field name only in case,
         * so this annotation is what lets Gson match it.
         */
        @SerializedName("goodFlag")
        private String goodflag;

        private int good;

        @SerializedName("ac_name")
        private String acName;

        public void setAnnNo(String annNo) {
            this.annNo = annNo;
        }

        public String getAnnNo() {
            return annNo;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getPic() {
            return pic;
        }

        public void setEdate(String edate) {
            this.edate = edate;
        }

        public String getEdate() {
            return edate;
        }

        public void setGood(int good) {
            this.good = good;
        }

        public int getGood() {
            return good;
        }

        public void setNogood(int nogood) {
            this.nogood = nogood;
        }

        public int getNogood() {
            return nogood;
        }

        public void setGoodflag(String goodflag) {
            this.goodflag = goodflag;
        }

        public String getGoodflag() {
            return goodflag;
        }

        public void setCrtDate(String crtDate) {
            this.crtDate = crtDate;
        }

        public String getCrtDate() {
            return crtDate;
        }

        public void setDataCount(String dataCount) {
            this.dataCount = dataCount;
        }

        public String getDataCount() {
            return dataCount;
        }

        public void setAnnStatus(String annStatus) {
            this.annStatus = annStatus;
        }

        public String getAnnStatus() {
            return annStatus;
        }

        public void setAuthModify(String authModify) {
            this.authModify = authModify;
        }

        public String getAuthModify() {
            return authModify;
        }

        public void setAuthDelete(String authDelete) {
            this.authDelete = authDelete;
        }

        public String getAuthDelete() {
            return authDelete;
        }

        public void setAuthVerify(String authVerify) {
            this.authVerify = authVerify;
        }

        public String getAuthVerify() {
            return authVerify;
        }

        public String getAcName() {
            return acName;
        }

        public void setAcName(String acName) {
            this.acName = acName;
        }
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public List<Content> getContent() {
        return content;
    }
}
