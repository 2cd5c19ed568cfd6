/*
 * Holds a parsed booking-list reply: a top-level Status and Message, and a content list whose
 * Content entries each carry their own status, an order date, two order times and a nickname. Gson
 * fills the fields by reflection using the @SerializedName keys, or the field name where there is
 * none. The accessors only store and return values.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the bookings of one public facility. Every entry value is shown as text, so all
 * of them are Strings.
 */
public class PublicBookingBean {

    /**
     * A missing "Status" key leaves "", so getStatus() can be compared with equals; an explicit
     * JSON null still replaces it.
     */
    @SerializedName("Status")
    private String status = "";

    /**
     * No default, so getMessage() returns null when the reply has no "Message" key.
     */
    @SerializedName("Message")
    private String message;

    /**
     * setContent stores whatever list it is given, null included, replacing this empty default.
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
         * The booking's own status, lower-case key "status".
         */
        private String status;

        /**
         * Content fields have no defaults, so each reads as null when its key is missing from an
         * entry.
         */
        @SerializedName("order_date")
        private String orderDate;

        @SerializedName("order_stime")
        private String orderStime;

        @SerializedName("order_etime")
        private String orderEtime;

        private String nickname;

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setOrderDate(String orderDate) {
            this.orderDate = orderDate;
        }

        public String getOrderDate() {
            return orderDate;
        }

        public void setOrderStime(String orderStime) {
            this.orderStime = orderStime;
        }

        public String getOrderStime() {
            return orderStime;
        }

        public void setOrderEtime(String orderEtime) {
            this.orderEtime = orderEtime;
        }

        public String getOrderEtime() {
            return orderEtime;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
