package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the store list shown as chips above the offers.
 */
public class AcStoreBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Mutable: the caller inserts a synthetic first entry.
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
         * 0 marks the synthetic "recommended offers" chip.
         */
        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName = "";

        /**
         * UI flag for the chip state; not part of the JSON.
         */
        private boolean selected;

        public Content() {
        }

        public void setAcNo(int acNo) {
            this.acNo = acNo;
        }

        public int getAcNo() {
            return acNo;
        }

        public void setAcName(String acName) {
            this.acName = acName;
        }

        public String getAcName() {
            return acName;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
