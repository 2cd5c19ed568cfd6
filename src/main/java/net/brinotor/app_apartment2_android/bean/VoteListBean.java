/*
 * Holds a parsed vote-list reply: Status and Message plus one Content per vote. Each vote has a
 * number, title, vote_edate, this account's voted status and chosen item, a vote count, a
 * community number, and a nested list of Voteitem rows, each an item number, name and count. Gson
 * fills all of it through the @SerializedName keys. Content.equals compares the whole nested list
 * through Voteitem.equals, so any change to an item marks the vote as changed.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the vote list. One vote (Content) with its items is passed on its own in a
 * Bundle, so Content and Voteitem are Serializable.
 */
public class VoteListBean {

    /**
     * A missing "Status" key leaves "", so getStatus() can be compared with equals without a null
     * check.
     */
    @SerializedName("Status")
    private String status = "";

    /**
     * No default, so null when "Message" is absent.
     */
    @SerializedName("Message")
    private String message;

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

    /**
     * Static, so serializing a Content carries no hidden reference to a VoteListBean, which is not
     * Serializable and would make writing it fail.
     */
    public static class Content implements Serializable {

        /**
         * Writing a Content also writes its voteitem list, which is why Voteitem must be
         * Serializable too; a non-serializable element fails with NotSerializableException.
         */
        static final long serialVersionUID = 727566175025940653L;

        /**
         * Primitive, so a missing "vote_no" leaves 0.
         */
        @SerializedName("vote_no")
        private int voteNo;

        @SerializedName("vote_title")
        private String voteTitle = "";

        /**
         * "yyyy-MM-dd".
         */
        @SerializedName("vote_edate")
        private String voteEdate = "";

        /**
         * "T" when this account has voted, "F" when not.
         */
        @SerializedName("voted_status")
        private String votedStatus = "";

        /**
         * The item this account voted for, "" when it has not voted.
         */
        @SerializedName("voted_item_no")
        private String votedItemNo = "";

        /**
         * The JSON key is "voteCount", which differs in case from the field.
         */
        @SerializedName("voteCount")
        private int votecount;

        @SerializedName("ac_no")
        private int acNo;

        /**
         * The JSON key is "voteItem", which differs in case from the field.
         */
        @SerializedName("voteItem")
        private List<Voteitem> voteitem = new ArrayList<>();

        public void setVoteNo(int voteNo) {
            this.voteNo = voteNo;
        }

        public int getVoteNo() {
            return voteNo;
        }

        public void setVoteTitle(String voteTitle) {
            this.voteTitle = voteTitle;
        }

        public String getVoteTitle() {
            return voteTitle;
        }

        public void setVoteEdate(String voteEdate) {
            this.voteEdate = voteEdate;
        }

        public String getVoteEdate() {
            return voteEdate;
        }

        public void setVotedStatus(String votedStatus) {
            this.votedStatus = votedStatus;
        }

        public String getVotedStatus() {
            return votedStatus;
        }

        public void setVotedItemNo(String votedItemNo) {
            this.votedItemNo = votedItemNo;
        }

        /**
         * This is a String while Voteitem.voteItemNo is an int, so matching the chosen item needs
         * a conversion, e.g. String.valueOf(3) gives "3"; the "" default matches no item number.
         */
        public String getVotedItemNo() {
            return votedItemNo;
        }

        public void setVotecount(int votecount) {
            this.votecount = votecount;
        }

        public int getVotecount() {
            return votecount;
        }

        public void setAcNo(int acNo) {
            this.acNo = acNo;
        }

        public int getAcNo() {
            return acNo;
        }

        /**
         * Stores the given list itself, not a copy; passing null replaces the empty default.
         */
        public void setVoteitem(List<Voteitem> voteitem) {
            this.voteitem = voteitem;
        }

        public List<Voteitem> getVoteitem() {
            return voteitem;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // List.equals walks both item lists in order with Voteitem.equals, so one changed
            // vote_item_count, or the same items in another order, makes the votes unequal and
            // DiffUtil rebinds the row.
            return voteNo == that.voteNo
                    && votecount == that.votecount
                    && acNo == that.acNo
                    && Objects.equals(voteTitle, that.voteTitle)
                    && Objects.equals(voteEdate, that.voteEdate)
                    && Objects.equals(votedStatus, that.votedStatus)
                    && Objects.equals(votedItemNo, that.votedItemNo)
                    && Objects.equals(voteitem, that.voteitem);
        }

        @Override
        public int hashCode() {
            // Hashes three of the fields equals checks, which keeps the contract. Votes that
            // differ only in counts, voted status or items share a hash, and casting a vote does
            // not move an entry's hash bucket.
            return Objects.hash(voteNo, acNo, voteTitle);
        }
    }

    /**
     * Static for the same reason as Content, so an item can be serialized without a VoteListBean.
     */
    public static class Voteitem implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        /**
         * Primitive ints, so a missing "vote_item_no" or "vote_item_count" leaves 0.
         */
        @SerializedName("vote_item_no")
        private int voteItemNo;

        @SerializedName("vote_item_name")
        private String voteItemName = "";

        @SerializedName("vote_item_count")
        private int voteItemCount;

        public void setVoteItemNo(int voteItemNo) {
            this.voteItemNo = voteItemNo;
        }

        public int getVoteItemNo() {
            return voteItemNo;
        }

        public void setVoteItemName(String voteItemName) {
            this.voteItemName = voteItemName;
        }

        public String getVoteItemName() {
            return voteItemName;
        }

        public void setVoteItemCount(int voteItemCount) {
            this.voteItemCount = voteItemCount;
        }

        public int getVoteItemCount() {
            return voteItemCount;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Voteitem that = (Voteitem) o;
            // Compares the count too, so a changed tally alone makes the item, and through
            // List.equals its Content, unequal.
            return voteItemNo == that.voteItemNo
                    && voteItemCount == that.voteItemCount
                    && Objects.equals(voteItemName, that.voteItemName);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal items hash alike.
            return Objects.hash(voteItemNo, voteItemName, voteItemCount);
        }
    }
}
