package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the list of devices bound to the account.
 */
public class SaDeviceBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Never null; iterated without a check.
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

        /**
         * The JSON keys are camelCase ("deviceNo", "deviceName", "crtTime"), so keep the
         * annotations when renaming. deviceno is the device's MD5 id.
         */
        @SerializedName("deviceNo")
        private String deviceno = "";

        @SerializedName("deviceName")
        private String devicename = "";

        /**
         * "yyyy-MM-dd hh:mm:ss".
         */
        @SerializedName("crtTime")
        private String crttime = "";

        public void setDeviceno(String deviceno) {
            this.deviceno = deviceno;
        }

        public String getDeviceno() {
            return deviceno;
        }

        public void setDevicename(String devicename) {
            this.devicename = devicename;
        }

        public String getDevicename() {
            return devicename;
        }

        public void setCrttime(String crttime) {
            this.crttime = crttime;
        }

        public String getCrttime() {
            return crttime;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            return Objects.equals(deviceno, that.deviceno)
                    && Objects.equals(devicename, that.devicename)
                    && Objects.equals(crttime, that.crttime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceno, devicename, crttime);
        }
    }
}
