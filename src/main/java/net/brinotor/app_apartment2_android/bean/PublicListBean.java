/*
 * Models a list reply of pf entries: Status and Message strings plus Content records. Each record
 * holds a number, an enabled flag, a picture number and data, a limit, start and end time strings,
 * a coin count and a name. Both the bean and its entries are Serializable with the shared
 * serialVersionUID, so a whole list or one entry can be passed as one object. PublicRpBean's
 * entries use the same pf_no and pf_name keys.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PublicListBean implements Serializable {
    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;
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
     * Has no initializer, so it is null when the reply omits content.
     */
    private List<Content> content;

    public void setContent(List<Content> content) {
        this.content = content;
    }
    public List<Content> getContent() {
        return content;
    }

    /**
     * Static nested, so Gson and other code can create entries without a PublicListBean. It
     * declares its own serialVersionUID, because a nested class does not share the outer class's
     * value.
     */
    public static class Content implements Serializable {
        @SerializedName("pf_no")
        private int pfNo;

        @SerializedName("pf_enabled")
        private String pfEnabled;

        /**
         * pfPicNo is a number, while picData under pic_data is a string. The two are kept side by
         * side, and no link between them is enforced here.
         */
        @SerializedName("pf_pic_no")
        private int pfPicNo;

        @SerializedName("pic_data")
        private String picData;

        @SerializedName("pf_limit")
        private int pfLimit;

        /**
         * The start and end times stay strings exactly as the reply sends them. No order between
         * the two is checked.
         */
        @SerializedName("pf_stime")
        private String pfStime;

        @SerializedName("pf_etime")
        private String pfEtime;

        @SerializedName("pf_coin")
        private int pfCoin;

        @SerializedName("pf_name")
        private String pfName;

        /**
         * serialVersionUID : 727566175025940653L
         */
        static final long serialVersionUID = 727566175025940653L;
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

        public void setPfEnabled(String pfEnabled) {
            this.pfEnabled = pfEnabled;
        }
        public String getPfEnabled() {
            return pfEnabled;
        }

        public void setPfPicNo(int pfPicNo) {
            this.pfPicNo = pfPicNo;
        }
        public int getPfPicNo() {
            return pfPicNo;
        }

        public void setPicData(String picData) {
            this.picData = picData;
        }
        public String getPicData() {
            return picData;
        }

        public void setPfLimit(int pfLimit) {
            this.pfLimit = pfLimit;
        }
        public int getPfLimit() {
            return pfLimit;
        }

        public void setPfStime(String pfStime) {
            this.pfStime = pfStime;
        }
        public String getPfStime() {
            return pfStime;
        }

        public void setPfEtime(String pfEtime) {
            this.pfEtime = pfEtime;
        }
        public String getPfEtime() {
            return pfEtime;
        }

        public int getPfCoin() {
            return pfCoin;
        }

        public void setPfCoin(int pfCoin) {
            this.pfCoin = pfCoin;
        }
    }
}
