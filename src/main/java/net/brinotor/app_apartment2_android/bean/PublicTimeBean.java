/*
 * Models a reply of time entries: Status and Message strings plus PublicTimeContentBean records.
 * Each record holds a time string, two use-status strings, a nickname and a remaining coin count.
 * None of these classes is Serializable, and no value is parsed, so the strings reach callers
 * exactly as sent.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PublicTimeBean {
    @SerializedName("Status")
    private String status;
    @SerializedName("Message")
    private String message;
    private List<PublicTimeContentBean> content;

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

    public void setContent(List<PublicTimeContentBean> content) {
        this.content = content;
    }
    public List<PublicTimeContentBean> getContent() {
        return content;
    }

    /**
     * A non-static inner class, so an entry built by hand needs an enclosing PublicTimeBean, as
     * bean.new PublicTimeContentBean().
     */
    public class PublicTimeContentBean {
        @SerializedName("time_str")
        private String timeStr;

        /**
         * useStatus and saUseStatus come from separate keys and are kept apart. Nothing here
         * combines them.
         */
        @SerializedName("use_status")
        private String useStatus;

        @SerializedName("sa_nickname")
        private String saNickName;

        @SerializedName("sa_use_status")
        private String saUseStatus;

        /**
         * An int field. A missing remain_coin reads as 0, and a non-numeric value makes Gson's
         * parse fail.
         */
        @SerializedName("remain_coin")
        private int remainCoin;

        public void setTimeStr(String timeStr) {
            this.timeStr = timeStr;
        }
        public String getTimeStr() {
            return timeStr;
        }

        public void setUseStatus(String useStatus) {
            this.useStatus = useStatus;
        }
        public String getUseStatus() {
            return useStatus;
        }

        public void setSaUseStatus(String saUseStatus) {
            this.saUseStatus = saUseStatus;
        }
        public String getSaUseStatus() {
            return saUseStatus;
        }


        public int getRemainCoin() {
            return remainCoin;
        }

        public void setRemainCoin(int remainCoin) {
            this.remainCoin = remainCoin;
        }

        public String getSaNickName() {
            return saNickName;
        }

        public void setSaNickName(String saNickName) {
            this.saNickName = saNickName;
        }
    }
}
