package com.payumoney.sdkui.ui.utils;

import com.payumoney.core.entity.TransactionResponse;

/** Tests only: the PayU stand-in's answer to the next flow (stubs-api.md); every flow resets it to unpaid. */
public final class PayUTestHook {
    private PayUTestHook() {}

    public static void nextFlowPaid() {
        PayUmoneyFlowManager.testOutcome = TransactionResponse.TransactionStatus.SUCCESSFUL;
    }

    public static void nextFlowFailed() {
        PayUmoneyFlowManager.testOutcome = TransactionResponse.TransactionStatus.FAILED;
    }
}
