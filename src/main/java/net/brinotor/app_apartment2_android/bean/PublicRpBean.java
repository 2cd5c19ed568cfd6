/*
 * Models a reply listing pfr records read by Gson: Status and Message strings plus Content
 * entries. Each entry names a pf item by pf_no and pf_name, the same keys PublicListBean's entries
 * use. It adds its own content, picture number and data, status, time string and memo. The bean is
 * not Serializable, so it cannot go through Java serialization as it stands.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PublicRpBean {
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;
    /**
     * Null until Gson finds a content key or setContent runs.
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
     * A non-static inner class that is not Serializable. An entry made by hand needs an enclosing
     * bean, as bean.new Content().
     */
    public class Content {
        @SerializedName("pfr_no")
        private int pfrNo;
        /**
         * Uses the same pf_no key as PublicListBean's entries, but nothing here checks that a
         * matching entry exists.
         */
        @SerializedName("pf_no")
        private int pfNo;
        @SerializedName("pf_name")
        private String pfName;
        @SerializedName("pfr_content")
        private String pfrContent;
        @SerializedName("pfr_pic_no")
        private int pfrPicNo;
        @SerializedName("pfr_status")
        private String pfrStatus;
        @SerializedName("pic_data")
        private String picData;
        @SerializedName("crt_time")
        private String crtTime;

        private String memo;

        public void setPfrNo(int pfrNo) {
            this.pfrNo = pfrNo;
        }
        public int getPfrNo() {
            return pfrNo;
        }

        public void setPfNo(int pfNo) {
            this.pfNo = pfNo;
        }
        public int getPfNo() {
            return pfNo;
        }

        public void setPfName(String pfName) {
            this.pfName = pfName;
        }
        public String getPfName() {
            return pfName;
        }

        public void setPfrContent(String pfrContent) {
            this.pfrContent = pfrContent;
        }
        public String getPfrContent() {
            return pfrContent;
        }

        public void setPfrPicNo(int pfrPicNo) {
            this.pfrPicNo = pfrPicNo;
        }
        public int getPfrPicNo() {
            return pfrPicNo;
        }

        public void setPicData(String picData) {
            this.picData = picData;
        }
        public String getPicData() {
            return picData;
        }

        public void setPfrStatus(String pfrStatus) {
            this.pfrStatus = pfrStatus;
        }
        public String getPfrStatus() {
            return pfrStatus;
        }

        public void setCrtTime(String crtTime) {
            this.crtTime = crtTime;
        }
        public String getCrtTime() {
            return crtTime;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }
        public String getMemo() {
            return memo;
        }
    }
}
