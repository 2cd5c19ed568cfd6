/*
 * Models a reply of queued messages read by Gson: Status and Message strings plus Content entries.
 * Each entry has queue and record numbers, message text and data, two status strings and an
 * openType string. The bean and its static nested entries are Serializable with the shared
 * serialVersionUID, so an entry can be passed on alone.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PushBean implements Serializable {
    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;
    /**
     * There is no default list, so this is null when the reply omits content.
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

    public static class Content implements Serializable {
        @SerializedName("queue_no")
        private int queueNo;

        @SerializedName("rec_no")
        private int recNo;

        /**
         * Text and data default to empty strings, so an entry missing these keys still returns
         * non-null values. Gson runs these initializers because Content is static with a
         * no-argument constructor. An explicit JSON null still overrides them.
         */
        @SerializedName("msg_content")
        private String msgContent = "";

        @SerializedName("msg_data")
        private String msgData = "";

        @SerializedName("msg_status")
        private String msgStatus;

        @SerializedName("rec_status")
        private String recStatus;

        private String openType;

        /**
         * serialVersionUID : 727566175025940653L
         */

        static final long serialVersionUID = 727566175025940653L;
        public void setQueueNo(int queueNo) {
            this.queueNo = queueNo;
        }
        public int getQueueNo() {
            return queueNo;
        }

        public void setRecNo(int recNo) {
            this.recNo = recNo;
        }
        public int getRecNo() {
            return recNo;
        }

        public void setMsgContent(String msgContent) {
            this.msgContent = msgContent;
        }
        public String getMsgContent() {
            return msgContent;
        }

        public void setMsgData(String msgData) {
            this.msgData = msgData;
        }
        public String getMsgData() {
            return msgData;
        }

        public void setMsgStatus(String msgStatus) {
            this.msgStatus = msgStatus;
        }
        public String getMsgStatus() {
            return msgStatus;
        }

        public void setRecStatus(String recStatus) {
            this.recStatus = recStatus;
        }
        public String getRecStatus() {
            return recStatus;
        }

        public String getOpenType() {
            return openType;
        }

        public void setOpenType(String openType) {
            this.openType = openType;
        }
    }
}
