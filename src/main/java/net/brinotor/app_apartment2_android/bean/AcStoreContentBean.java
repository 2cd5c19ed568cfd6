/*
 * Holds a Gson-parsed store response: Status and Message strings plus a list of entries. Each
 * entry carries a store number, name, address and phone, plus one item's number, name, picture and
 * old, new and top prices. It also carries an allItem list of items of the same shape without the
 * address and phone. Prices and pictures are all Strings, so callers must parse or decode them.
 * Content and Allitem are inner classes tied to an enclosing bean instance.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AcStoreContentBean implements Serializable {

    static final long serialVersionUID = 727566175025940653L;

    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

    /**
     * Mapped from the key "content" by field name; null when absent.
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
     * Inner, not static: each instance keeps a reference to an enclosing AcStoreContentBean, and
     * Java serialization writes that bean along with it.
     */
    public class Content implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName;

        @SerializedName("ac_addr")
        private String acAddr;

        @SerializedName("ac_tel")
        private String acTel;

        /**
         * item_no is a String on this entry but an int on Allitem, so the two cannot be compared
         * without converting one.
         */
        @SerializedName("item_no")
        private String itemNo;

        @SerializedName("item_name")
        private String itemName;

        /**
         * Kept as the raw string from the response; nothing here turns it into an image.
         */
        @SerializedName("item_pic")
        private String itemPic;

        /**
         * The three prices are Strings, so any arithmetic or numeric comparison has to parse them
         * first.
         */
        @SerializedName("item_old_price")
        private String itemOldPrice;

        @SerializedName("item_new_price")
        private String itemNewPrice;

        @SerializedName("item_top_price")
        private String itemTopPrice;

        /**
         * Uses the camel-case key "allItem", and is null rather than empty when the response omits
         * it.
         */
        @SerializedName("allItem")
        private List<Allitem> allitem;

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

        public void setAcAddr(String acAddr) {
            this.acAddr = acAddr;
        }

        public String getAcAddr() {
            return acAddr;
        }

        public void setItemNo(String itemNo) {
            this.itemNo = itemNo;
        }

        public String getItemNo() {
            return itemNo;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemPic(String itemPic) {
            this.itemPic = itemPic;
        }

        public String getItemPic() {
            return itemPic;
        }

        public void setItemOldPrice(String itemOldPrice) {
            this.itemOldPrice = itemOldPrice;
        }

        public String getItemOldPrice() {
            return itemOldPrice;
        }

        public void setItemNewPrice(String itemNewPrice) {
            this.itemNewPrice = itemNewPrice;
        }

        public String getItemNewPrice() {
            return itemNewPrice;
        }

        public void setItemTopPrice(String itemTopPrice) {
            this.itemTopPrice = itemTopPrice;
        }

        public String getItemTopPrice() {
            return itemTopPrice;
        }

        public void setAllitem(List<Allitem> allitem) {
            this.allitem = allitem;
        }

        public List<Allitem> getAllitem() {
            return allitem;
        }

        public String getAcTel() {
            return acTel;
        }

        public void setAcTel(String acTel) {
            this.acTel = acTel;
        }

    }

    /**
     * Follows the same inner-class serialization rule as Content. Every item repeats the ac_no and
     * ac_name instead of pointing back to its parent entry.
     */
    public class Allitem implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName;

        /**
         * An int here, where Content keeps item_no as a String.
         */
        @SerializedName("item_no")
        private int itemNo;

        @SerializedName("item_name")
        private String itemName;

        @SerializedName("item_old_price")
        private String itemOldPrice;

        @SerializedName("item_new_price")
        private String itemNewPrice;

        @SerializedName("item_top_price")
        private String itemTopPrice;

        /**
         * The picture is a raw string, like Content's.
         */
        @SerializedName("item_pic")
        private String itemPic;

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

        public void setItemOldPrice(String itemOldPrice) {
            this.itemOldPrice = itemOldPrice;
        }

        public String getItemOldPrice() {
            return itemOldPrice;
        }

        public void setItemNewPrice(String itemNewPrice) {
            this.itemNewPrice = itemNewPrice;
        }

        public String getItemNewPrice() {
            return itemNewPrice;
        }

        public void setItemTopPrice(String itemTopPrice) {
            this.itemTopPrice = itemTopPrice;
        }

        public String getItemTopPrice() {
            return itemTopPrice;
        }

        public void setItemPic(String itemPic) {
            this.itemPic = itemPic;
        }

        public String getItemPic() {
            return itemPic;
        }

    }
}
