/*
 * Stand-in for PayUmoneyFlowManager of the PayUmoney Plug-n-Play SDK (billing; PayU can't be reached
 * here, so no payment can be made). startPayUMoneyFlow answers through the calling Activity's
 * onActivityResult (request code REQUEST_CODE_PAYMENT, posted on the main looper, after the call has
 * returned, as a finished payment screen would): unpaid, the user cancelled (RESULT_CANCELED, no data).
 *
 * TEST ONLY: testOutcome (package-private, so only a test class in this package can set it) makes the
 * next flow, and only that one, answer RESULT_OK with a TransactionResponse of that status (SUCCESSFUL
 * = paid, FAILED = failed). Nothing in the app or its start can set it; every flow resets it.
 * Only the members the app calls.
 */
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.payumoney.core.PayUmoneyConfig;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashMap;

public class PayUmoneyFlowManager {

    private static final String TAG = "PayUmoneyFlowManager";

    public static final String ARG_RESULT = "result";
    public static String INTENT_EXTRA_TRANSACTION_RESPONSE = "INTENT_EXTRA_TRANSACTION_RESPONSE";
    public static int REQUEST_CODE_PAYMENT = 10000;

    /** TEST ONLY, see the top comment. null (the default) = the user cancels, unpaid. */
    static TransactionResponse.TransactionStatus testOutcome;

    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam paymentParam, final Activity context,
                                          int style, boolean isOverrideResultScreen) {
        TransactionResponse.TransactionStatus outcome;
        synchronized (PayUmoneyFlowManager.class) {
            outcome = testOutcome;
            testOutcome = null;
        }
        HashMap<String, String> params = paymentParam.getParams();
        final int resultCode;
        final Intent data;
        if (outcome == null) {
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        } else {
            String paymentId = String.valueOf(1000000000L + (long) (new SecureRandom().nextDouble() * 9000000000L));
            boolean paid = outcome == TransactionResponse.TransactionStatus.SUCCESSFUL;
            JSONObject payuResponse = new JSONObject();
            try {
                payuResponse.put("status", paid ? "success" : "failure");
                payuResponse.put("mihpayid", paymentId);
                payuResponse.put("txnid", params.get("txnid"));
                payuResponse.put("amount", params.get("amount"));
                payuResponse.put("productinfo", params.get("productInfo"));
                payuResponse.put("firstname", params.get("firstName"));
                payuResponse.put("email", params.get("email"));
                payuResponse.put("phone", params.get("phone"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            TransactionResponse transactionResponse = new TransactionResponse(outcome,
                    paid ? "Payment successful" : "Payment failed", paymentId);
            transactionResponse.setPayuResponse(payuResponse.toString());
            data = new Intent();
            data.putExtra(INTENT_EXTRA_TRANSACTION_RESPONSE, transactionResponse);
            data.putExtra(ARG_RESULT, new ResultModel(null, transactionResponse));
            resultCode = Activity.RESULT_OK;
        }
        Log.i(TAG, "\"" + PayUmoneyConfig.getInstance().getPayUmoneyActivityTitle() + "\" txnid "
                + params.get("txnid") + ", amount " + params.get("amount")
                + (PayUmoneySdkInitializer.IsDebugMode() ? " (test system)" : "") + ": "
                + (outcome == null ? "cancelled, unpaid" : outcome.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // onActivityResult is protected; it is what the framework calls with a result.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(context, REQUEST_CODE_PAYMENT, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
