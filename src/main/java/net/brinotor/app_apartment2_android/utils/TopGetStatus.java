/*
 * Wraps a customer billing record as an inner class whose three string fields Gson fills from JSON
 * by key name; the class holds no logic beyond plain getters and setters.
 */
package net.brinotor.app_apartment2_android.utils;

import com.google.gson.annotations.SerializedName;

public class TopGetStatus {

    /**
     * Non-static inner class, so creating it directly needs an enclosing TopGetStatus instance.
     */
    public class CustBean{
        @SerializedName("custNo")
        private String custno;

        @SerializedName("billSdate")
        private String billsdate;

        @SerializedName("billEdate")
        private String billedate;


        public String getCustno() {
            return custno;
        }

        public void setCustno(String custno) {
            this.custno = custno;
        }

        public String getBillsdate() {
            return billsdate;
        }

        public void setBillsdate(String billsdate) {
            this.billsdate = billsdate;
        }

        public String getBilledate() {
            return billedate;
        }

        public void setBilledate(String billedate) {
            this.billedate = billedate;
        }

    }


}
