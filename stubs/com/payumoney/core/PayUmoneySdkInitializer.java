/*
 * Stand-in for PayUmoneySdkInitializer.PaymentParam and its Builder of the PayUmoney Plug-n-Play SDK
 * (billing; its service can't be reached here). build() puts the values under the SDK's parameter
 * names (key, merchantId, txnid, amount, surl, furl, productInfo, email, firstName, phone, udf1..udf10)
 * and, like the SDK, refuses a payment without a mandatory value or with an amount not above 0.
 * Only the members the app calls.
 */
package com.payumoney.core;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PayUmoneySdkInitializer {

    private static boolean debugMode;

    /** Whether the last payment was set up for PayU's test system (Builder.setIsDebug). */
    public static Boolean IsDebugMode() {
        return debugMode;
    }

    public static class PaymentParam {

        private final HashMap<String, String> params = new LinkedHashMap<String, String>();

        private PaymentParam(Builder builder) {
            debugMode = builder.isDebug;
            String[][] values = {
                    {"key", builder.key}, {"merchantId", builder.merchantId}, {"txnid", builder.txnId},
                    {"amount", builder.amount}, {"surl", builder.sUrl}, {"furl", builder.fUrl},
                    {"productInfo", builder.productName}, {"email", builder.email},
                    {"firstName", builder.firstName}, {"phone", builder.phone}};
            for (String[] value : values) {
                if (value[1] == null || value[1].trim().isEmpty()) {
                    throw new RuntimeException(value[0] + " is missing");
                }
                params.put(value[0], value[1].trim());
            }
            double amount;
            try {
                amount = Double.parseDouble(params.get("amount"));
            } catch (NumberFormatException e) {
                throw new RuntimeException("Amount is not a number");
            }
            if (amount <= 0) {
                throw new RuntimeException("Amount should be greater than 0");
            }
            for (int i = 0; i < builder.udf.length; i++) {
                params.put("udf" + (i + 1), builder.udf[i] == null ? "" : builder.udf[i].trim());
            }
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public void setMerchantHash(String merchantHash) {
            params.put("hash", merchantHash);
        }

        public static class Builder {

            private String amount;
            private String txnId;
            private String phone;
            private String productName;
            private String firstName;
            private String email;
            private String sUrl;
            private String fUrl;
            private final String[] udf = {"", "", "", "", "", "", "", "", "", ""};
            private boolean isDebug;
            private String key;
            private String merchantId;

            public Builder setAmount(String amount) {
                this.amount = amount;
                return this;
            }

            public Builder setTxnId(String txnId) {
                this.txnId = txnId;
                return this;
            }

            public Builder setPhone(String phone) {
                this.phone = phone;
                return this;
            }

            public Builder setProductName(String productName) {
                this.productName = productName;
                return this;
            }

            public Builder setFirstName(String firstName) {
                this.firstName = firstName;
                return this;
            }

            public Builder setEmail(String email) {
                this.email = email;
                return this;
            }

            public Builder setsUrl(String sUrl) {
                this.sUrl = sUrl;
                return this;
            }

            public Builder setfUrl(String fUrl) {
                this.fUrl = fUrl;
                return this;
            }

            public Builder setUdf1(String udf1) {
                udf[0] = udf1;
                return this;
            }

            public Builder setUdf2(String udf2) {
                udf[1] = udf2;
                return this;
            }

            public Builder setUdf3(String udf3) {
                udf[2] = udf3;
                return this;
            }

            public Builder setUdf4(String udf4) {
                udf[3] = udf4;
                return this;
            }

            public Builder setUdf5(String udf5) {
                udf[4] = udf5;
                return this;
            }

            public Builder setUdf6(String udf6) {
                udf[5] = udf6;
                return this;
            }

            public Builder setUdf7(String udf7) {
                udf[6] = udf7;
                return this;
            }

            public Builder setUdf8(String udf8) {
                udf[7] = udf8;
                return this;
            }

            public Builder setUdf9(String udf9) {
                udf[8] = udf9;
                return this;
            }

            public Builder setUdf10(String udf10) {
                udf[9] = udf10;
                return this;
            }

            /** Test or live PayU system (IsDebugMode); the stand-in flow names it in its log line. */
            public Builder setIsDebug(boolean isDebug) {
                this.isDebug = isDebug;
                return this;
            }

            public Builder setKey(String key) {
                this.key = key;
                return this;
            }

            public Builder setMerchantId(String merchantId) {
                this.merchantId = merchantId;
                return this;
            }

            public PaymentParam build() throws Exception {
                return new PaymentParam(this);
            }
        }
    }
}
