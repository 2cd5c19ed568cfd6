/*
 * Models a mail-list reply: a Status and Message string pair and a list of Content entries, one
 * per mail record, all filled by Gson from the keys named in @SerializedName. Unlike several beans
 * here, it is not Serializable. Each entry holds numbers, states, times and picture data as
 * separate fields. Nothing is derived or checked, so callers read whatever the reply supplied and
 * see 0 or null for missing keys.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MailBean {
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;

    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }

    /**
     * Left null when the reply has no content key, so callers must check before iterating.
     */
    private List<Content> content;

    public void setContent(List<Content> content) {
        this.content = content;
    }
    public List<Content> getContent() {
        return content;
    }

    /**
     * Non-static inner class, so code that builds an entry by hand needs an enclosing MailBean, as
     * mailBean.new Content().
     */
    public class Content {
        @SerializedName("mail_no")
        private int mailNo;
        /**
         * mailPic is read as an int, while mailPicStr holds a string under its own key. A
         * non-numeric mail_pic value makes Gson's parse of the whole reply fail.
         */
        @SerializedName("mail_pic")
        private int mailPic;
        @SerializedName("mail_status")
        private String mailStatus;
        @SerializedName("mail_type")
        private String mailType;
        @SerializedName("trace_code")
        private String traceCode;
        @SerializedName("sign_pic")
        private int signPic;
        @SerializedName("sign_time")
        private String signTime;
        @SerializedName("mail_pic_str")
        private String mailPicStr;
        @SerializedName("crt_date")
        private String crtDate;
        @SerializedName("sign_pic_str")
        private String signPicStr;

        public void setMailNo(int mailNo) {
            this.mailNo = mailNo;
        }
        public int getMailNo() {
            return mailNo;
        }

        public void setMailPic(int mailPic) {
            this.mailPic = mailPic;
        }
        public int getMailPic() {
            return mailPic;
        }

        public void setMailStatus(String mailStatus) {
            this.mailStatus = mailStatus;
        }
        public String getMailStatus() {
            return mailStatus;
        }

        public void setMailType(String mailType) {
            this.mailType = mailType;
        }
        public String getMailType() {
            return mailType;
        }

        public void setTraceCode(String traceCode) {
            this.traceCode = traceCode;
        }
        public String getTraceCode() {
            return traceCode;
        }

        private int number;
        public void setNumber(int number) {
            this.number = number;
        }
        public int getNumber() {
            return number;
        }

        public void setSignPic(int signPic) {
            this.signPic = signPic;
        }
        public int getSignPic() {
            return signPic;
        }

        public void setSignTime(String signTime) {
            this.signTime = signTime;
        }
        public String getSignTime() {
            return signTime;
        }

        public void setCrtDate(String crtDate) {
            this.crtDate = crtDate;
        }
        public String getCrtDate() {
            return crtDate;
        }

        public void setSignPicStr(String signPicStr) {
            this.signPicStr = signPicStr;
        }
        public String getSignPicStr() {
            return signPicStr;
        }

        public void setMailPicStr(String mailPicStr) {
            this.mailPicStr = mailPicStr;
        }
        public String getMailPicStr() {
            return mailPicStr;
        }

        /**
         * The key serialNumber maps to a lowercase field, hence the accessor names getSerialnumber
         * and setSerialnumber.
         */
        @SerializedName("serialNumber")
        private int serialnumber;

        public int getSerialnumber() {
            return serialnumber;
        }

        public void setSerialnumber(int serialnumber) {
            this.serialnumber = serialnumber;
        }
    }
}
