package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the list of communities a village chief can post to.
 */
public class VillageBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    private List<Content> content = new ArrayList<>();

    public VillageBean() {
    }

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
     * Static and Serializable, so one community can be passed as an Intent extra.
     */
    public static class Content implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName = "";

        /**
         * UI flag for the checkbox; not part of the JSON.
         */
        private boolean select;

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

        public void setSelect(boolean select) {
            this.select = select;
        }

        public boolean isSelect() {
            return select;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            return acNo == that.acNo
                    && select == that.select
                    && Objects.equals(acName, that.acName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(acNo, acName);
        }
    }
}
