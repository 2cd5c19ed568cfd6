/*
 * Holds one parsed reply of the management-fee call: a status, a message and a list of bills. Each
 * Content bill carries its number, period, amount, paid status, deadline, payment date and three
 * barcode texts. It is Serializable, so a whole bill can travel between screens. Fields with
 * initializers keep those values when a key is missing from the JSON; message starts null. equals
 * compares all nine bill fields, while hashCode uses only three of them, which still gives equal
 * bills the same hash.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the management-fee list.
 */
public class FeeBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Has no annotation, so Gson's default naming fills it from the "content" key. An explicit
     * JSON null leaves it null rather than empty.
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

    /**
     * One fee bill. Static and Serializable, so it can be passed to the barcode page in a Bundle.
     */
    public static class Content implements Serializable {

        /**
         * Fixed so the serialized form's version number does not come from the computed default,
         * which shifts when the class's members change.
         */
        static final long serialVersionUID = 727566175025940653L;

        /**
         * Stays 0 when the key is absent from the JSON.
         */
        @SerializedName("mf_no")
        private int mfNo;

        /**
         * The billing period, shown after "管理費".
         */
        @SerializedName("mf_vol")
        private String mfVol = "";

        /**
         * 0 hides the amount.
         */
        @SerializedName("mf_fee")
        private int mfFee;

        /**
         * "N" means unpaid.
         */
        @SerializedName("mf_status")
        private String mfStatus = "";

        /**
         * Deadline, "yyyy-MM-dd hh:mm:ss". The misspelling is the JSON key's.
         */
        @SerializedName("mf_daedline")
        private String mfDaedline = "";

        /**
         * Stays empty when the key is absent from the JSON.
         */
        @SerializedName("mf_payment_date")
        private String mfPaymentDate = "";

        /**
         * CODE_39 barcode texts.
         */
        private String barcode1 = "";

        /**
         * Unannotated like barcode1, so it is filled from a JSON key of the same name when one is
         * present.
         */
        private String barcode2 = "";

        private String barcode3 = "";

        public Content() {
        }

        public void setMfNo(int mfNo) {
            this.mfNo = mfNo;
        }

        public int getMfNo() {
            return mfNo;
        }

        public void setMfVol(String mfVol) {
            this.mfVol = mfVol;
        }

        public String getMfVol() {
            return mfVol;
        }

        public void setMfFee(int mfFee) {
            this.mfFee = mfFee;
        }

        public int getMfFee() {
            return mfFee;
        }

        public void setMfStatus(String mfStatus) {
            this.mfStatus = mfStatus;
        }

        public String getMfStatus() {
            return mfStatus;
        }

        public void setMfDaedline(String mfDaedline) {
            this.mfDaedline = mfDaedline;
        }

        public String getMfDaedline() {
            return mfDaedline;
        }

        public void setMfPaymentDate(String mfPaymentDate) {
            this.mfPaymentDate = mfPaymentDate;
        }

        public String getMfPaymentDate() {
            return mfPaymentDate;
        }

        public void setBarcode1(String barcode1) {
            this.barcode1 = barcode1;
        }

        public String getBarcode1() {
            return barcode1;
        }

        public void setBarcode2(String barcode2) {
            this.barcode2 = barcode2;
        }

        public String getBarcode2() {
            return barcode2;
        }

        public void setBarcode3(String barcode3) {
            this.barcode3 = barcode3;
        }

        public String getBarcode3() {
            return barcode3;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Example: two bills with the same mf_no and fee but different payment dates are not
            // equal.
            return mfNo == that.mfNo
                    && mfFee == that.mfFee
                    && Objects.equals(mfVol, that.mfVol)
                    && Objects.equals(mfStatus, that.mfStatus)
                    && Objects.equals(mfDaedline, that.mfDaedline)
                    && Objects.equals(mfPaymentDate, that.mfPaymentDate)
                    && Objects.equals(barcode1, that.barcode1)
                    && Objects.equals(barcode2, that.barcode2)
                    && Objects.equals(barcode3, that.barcode3);
        }

        @Override
        public int hashCode() {
            // Hashes only mf_no, the fee and the status. Equal bills always match on these three,
            // so the contract holds. Bills that differ only in period, dates or barcodes share a
            // hash, and equals alone tells them apart.
            return Objects.hash(mfNo, mfFee, mfStatus);
        }
    }
}
