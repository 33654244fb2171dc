/*
 * Stand-in for TransactionResponse of the PayUmoney Plug-n-Play SDK (billing; its service can't be
 * reached here): the outcome of a payment as PayUmoneyFlowManager hands it back in onActivityResult.
 * Only the members the app calls, and what makes it a Parcelable intent extra.
 */
package com.payumoney.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

public final class TransactionResponse implements Parcelable {

    public enum TransactionStatus {
        SUCCESSFUL,
        FAILED
    }

    public static final Creator<TransactionResponse> CREATOR = new Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            TransactionResponse response = new TransactionResponse(
                    TransactionStatus.valueOf(in.readString()), in.readString(), in.readString());
            response.setPayuResponse(in.readString());
            return response;
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };

    private final TransactionStatus transactionStatus;
    private final String message;
    private final String transactionDetails;
    private String payuResponse;

    public TransactionResponse(TransactionStatus transactionStatus, String message, String transactionDetails) {
        this.transactionStatus = transactionStatus;
        this.message = message;
        this.transactionDetails = transactionDetails;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /** The answer of the merchant's success or failure page (surl / furl). */
    public String getTransactionDetails() {
        return transactionDetails;
    }

    /** PayU's own answer, a JSON object. */
    public String getPayuResponse() {
        return payuResponse;
    }

    public void setPayuResponse(String payuResponse) {
        this.payuResponse = payuResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionStatus.name());
        dest.writeString(message);
        dest.writeString(transactionDetails);
        dest.writeString(payuResponse);
    }
}
