/*
 * Stand-in for ResultModel of the PayUmoney Plug-n-Play SDK (billing; its service can't be reached
 * here): the "result" extra of the flow's answer, holding the transaction response or an SDK error.
 * Only the members the app calls, and what makes it Parcelable.
 */
package com.payumoney.sdkui.ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.core.response.PayumoneyError;

public class ResultModel implements Parcelable {

    public static final Creator<ResultModel> CREATOR = new Creator<ResultModel>() {
        @Override
        public ResultModel createFromParcel(Parcel in) {
            TransactionResponse transactionResponse = in.readParcelable(TransactionResponse.class.getClassLoader());
            PayumoneyError error = in.readParcelable(PayumoneyError.class.getClassLoader());
            return new ResultModel(error, transactionResponse);
        }

        @Override
        public ResultModel[] newArray(int size) {
            return new ResultModel[size];
        }
    };

    private final PayumoneyError error;
    private final TransactionResponse transactionResponse;

    public ResultModel(PayumoneyError error, TransactionResponse transactionResponse) {
        this.error = error;
        this.transactionResponse = transactionResponse;
    }

    public PayumoneyError getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(transactionResponse, flags);
        dest.writeParcelable(error, flags);
    }
}
