/*
 * Holds one parsed reply of the store offers call: a status, a message and a list of offers. Each
 * offer has its store number and name, item number and name, and old and new prices. Fields with
 * initializers keep those values when the JSON lacks the key, since Gson can use the implicit
 * no-argument constructors; message has no initializer and stays null. Content compares by value
 * over all six fields, and hashCode mixes the same fields, so equal offers always hash alike.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the store offers list.
 */
public class AcStoreItemBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Has no annotation, so Gson's default naming fills it from a key named "content". A JSON null
     * there replaces the empty list with null.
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

        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName = "";

        @SerializedName("item_no")
        private int itemNo;

        @SerializedName("item_name")
        private String itemName = "";

        /**
         * Prices are ints; Gson also accepts integer strings for them.
         */
        @SerializedName("item_old_price")
        private int itemOldPrice;

        /**
         * When a price key is absent from the JSON, that price stays 0.
         */
        @SerializedName("item_new_price")
        private int itemNewPrice;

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

        public void setItemNo(int itemNo) {
            this.itemNo = itemNo;
        }

        public int getItemNo() {
            return itemNo;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemOldPrice(int itemOldPrice) {
            this.itemOldPrice = itemOldPrice;
        }

        public int getItemOldPrice() {
            return itemOldPrice;
        }

        public void setItemNewPrice(int itemNewPrice) {
            this.itemNewPrice = itemNewPrice;
        }

        public int getItemNewPrice() {
            return itemNewPrice;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Example: two offers with the same store, item and names but new prices of 80 and 75
            // are not equal.
            return acNo == that.acNo
                    && itemNo == that.itemNo
                    && itemOldPrice == that.itemOldPrice
                    && itemNewPrice == that.itemNewPrice
                    && Objects.equals(acName, that.acName)
                    && Objects.equals(itemName, that.itemName);
        }

        @Override
        public int hashCode() {
            // Uses exactly the fields that equals compares, keeping the equals and hashCode
            // contract.
            return Objects.hash(acNo, itemNo, acName, itemName, itemOldPrice, itemNewPrice);
        }
    }
}
