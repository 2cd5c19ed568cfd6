/*
 * Models a reply that carries the replies under a message: Status and Message strings and a list
 * of Content entries read by Gson. Each entry holds a reply number, text, a time string, a
 * nickname and a delFlag string, with no parsing or checks. Missing keys leave null strings and 0
 * numbers, so callers must guard before use.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MessageReplyBean implements Serializable {
    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;
    /**
     * Null unless the reply has a content key or setContent is called. Unlike ApartServiceBean,
     * there is no empty-list default.
     */
    private List<Content> content;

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

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public List<Content> getContent() {
        return content;
    }

    /**
     * Non-static inner class: instances need an enclosing MessageReplyBean, created as bean.new
     * Content(). Serializable like the bean, so a bean with replies can be passed between screens.
     */
    public class Content implements Serializable {
        /**
         * An int field. An entry without re_no reads as 0, which callers cannot tell apart from a
         * real 0.
         */
        @SerializedName("re_no")
        private int reNo;

        @SerializedName("re_content")
        private String reContent;

        /**
         * Kept as the raw string from the reply with no date parsing, so its format is whatever
         * the server sends.
         */
        @SerializedName("re_time")
        private String reTime;

        /**
         * Same "sa_nickname" key that PublicTimeBean's entries map to saNickName.
         */
        @SerializedName("sa_nickname")
        private String saNickname;

        @SerializedName("delFlag")
        private String delflag;

        public void setDelflag(String delflag) {
            this.delflag = delflag;
        }
        public String getDelflag() {
            return delflag;
        }

        public void setReNo(int reNo) {
            this.reNo = reNo;
        }

        public int getReNo() {
            return reNo;
        }

        public void setReContent(String reContent) {
            this.reContent = reContent;
        }

        public String getReContent() {
            return reContent;
        }

        public void setReTime(String reTime) {
            this.reTime = reTime;
        }

        public String getReTime() {
            return reTime;
        }

        public void setSaNickname(String saNickname) {
            this.saNickname = saNickname;
        }

        public String getSaNickname() {
            return saNickname;
        }
    }

}
