/*
 * Holds a parsed visitor-list reply: Status and Message plus Content entries giving a visitor's
 * name, start and end time, memo and a camera stream address. Gson fills the fields through their
 * keys. Content's equals and hashCode cover the same five fields, so equal entries always hash
 * alike.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the visitor list.
 */
public class VisitorsBean {

    /**
     * A missing "Status" key leaves "", so equals checks on it need no null guard.
     */
    @SerializedName("Status")
    private String status = "";

    /**
     * No default, so null when "Message" is absent.
     */
    @SerializedName("Message")
    private String message;

    /**
     * The key is the field name "content"; the empty list stands when the reply lacks it.
     */
    private List<Content> content = new ArrayList<>();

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

    public static class Content {

        @SerializedName("visitor_name")
        private String visitorName = "";

        /**
         * "yyyy-MM-dd hh:mm:ss".
         */
        @SerializedName("visitor_start_time")
        private String visitorStartTime = "";

        /**
         * Kept as text; nothing here parses it or checks it against the start time.
         */
        @SerializedName("visitor_end_time")
        private String visitorEndTime = "";

        /**
         * Unannotated, so Gson reads the key "memo" from the field name.
         */
        private String memo = "";

        /**
         * Stream of the camera that recorded the visit.
         */
        @SerializedName("ipcam_url")
        private String ipcamUrl = "";

        public void setVisitorName(String visitorName) {
            this.visitorName = visitorName;
        }

        public String getVisitorName() {
            return visitorName;
        }

        public void setVisitorStartTime(String visitorStartTime) {
            this.visitorStartTime = visitorStartTime;
        }

        public String getVisitorStartTime() {
            return visitorStartTime;
        }

        public void setVisitorEndTime(String visitorEndTime) {
            this.visitorEndTime = visitorEndTime;
        }

        public String getVisitorEndTime() {
            return visitorEndTime;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public String getMemo() {
            return memo;
        }

        public void setIpcamUrl(String ipcamUrl) {
            this.ipcamUrl = ipcamUrl;
        }

        public String getIpcamUrl() {
            return ipcamUrl;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Compares all five Strings with Objects.equals, so a field that an explicit JSON null
            // set to null matches only another null.
            return Objects.equals(visitorName, that.visitorName)
                    && Objects.equals(visitorStartTime, that.visitorStartTime)
                    && Objects.equals(visitorEndTime, that.visitorEndTime)
                    && Objects.equals(memo, that.memo)
                    && Objects.equals(ipcamUrl, that.ipcamUrl);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares; since every field has a setter, changing
            // one changes the hash, so don't mutate an entry held as a hash key.
            return Objects.hash(visitorName, visitorStartTime, visitorEndTime, memo, ipcamUrl);
        }
    }
}
