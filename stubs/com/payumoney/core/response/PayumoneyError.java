/*
 * Stand-in for PayumoneyError of the PayUmoney Plug-n-Play SDK (billing; its service can't be reached
 * here), the type of ResultModel.getError(). The stand-in flow reports no SDK errors, so none is made
 * here other than from a parcel. Only the members the app calls, and what makes it Parcelable.
 */
package com.payumoney.core.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.payumoney.core.entity.TransactionResponse;

public class PayumoneyError implements Parcelable {

    public static final Creator<PayumoneyError> CREATOR = new Creator<PayumoneyError>() {
        @Override
        public PayumoneyError createFromParcel(Parcel in) {
            return new PayumoneyError(in);
        }

        @Override
        public PayumoneyError[] newArray(int size) {
            return new PayumoneyError[size];
        }
    };

    private final TransactionResponse transactionResponse;

    private PayumoneyError(Parcel in) {
        transactionResponse = in.readParcelable(TransactionResponse.class.getClassLoader());
    }

    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(transactionResponse, flags);
    }
}
