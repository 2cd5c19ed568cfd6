/*
 * Holds a JSON response mapped by Gson: top-level Status and Message strings plus a content list.
 * Each entry holds an ac_no, a building name, an IP cam number and name, and a URL string.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AcIpCamBean {

    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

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
     * Static and Serializable, so an entry can be serialized on its own even though the outer bean
     * is not Serializable.
     */
    public static class Content implements Serializable {
        /**
         * Numeric fields are ints, so a key missing from the response reads as 0.
         */
        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("building_name")
        private String buildingName;

        @SerializedName("ipcam_no")
        private int ipcamNo;

        @SerializedName("ipcam_name")
        private String ipcamName;

        /**
         * A fixed version id keeps serialized entries readable across builds as long as the fields
         * stay compatible.
         */
        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("ipcam_url")
        private String ipcamUrl;

        public void setAcNo(int acNo) {
            this.acNo = acNo;
        }

        public int getAcNo() {
            return acNo;
        }

        public void setBuildingName(String buildingName) {
            this.buildingName = buildingName;
        }

        public String getBuildingName() {
            return buildingName;
        }

        public void setIpcamNo(int ipcamNo) {
            this.ipcamNo = ipcamNo;
        }

        public int getIpcamNo() {
            return ipcamNo;
        }

        public void setIpcamName(String ipcamName) {
            this.ipcamName = ipcamName;
        }

        public String getIpcamName() {
            return ipcamName;
        }

        public void setIpcamUrl(String ipcamUrl) {
            this.ipcamUrl = ipcamUrl;
        }

        public String getIpcamUrl() {
            return ipcamUrl;
        }

    }
}
