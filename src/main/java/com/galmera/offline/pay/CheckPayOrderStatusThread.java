/*
 * Polls the server on a background thread for one order's payment status and delivers the result
 * to a callback once. run opens the wait dialog on the UI thread, then repeats a GET request with
 * a sleep between requests for as long as mCallback is non-null. doCallback is the single exit,
 * reached either from a paid response or from the dialog's controls. It dismisses the dialog,
 * calls the callback and sets mCallback to null. Setting it to null stops the loop and turns later
 * calls into no-ops. mCallback is volatile so that the loop sees the null written on the UI
 * thread.
 */
package com.galmera.offline.pay;

import android.app.Activity;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.network.GLGetRequest;

import java.util.Map;

class CheckPayOrderStatusThread implements Runnable {

    private static final String TAG = "CheckPayOrderStatusThread";

    private String mOrderId = null;
    private Activity mActivity = null;
    /**
     * Read and written only inside runnables posted to the UI thread. It keeps the dialog from
     * opening twice and stops doCallback from dismissing a dialog that never opened.
     */
    private boolean dialogIsOpen = false;

    private CheckPayOrderStatusDialog dialog = null;
    private volatile CheckPayOrderStatusCallback mCallback = null;

    public CheckPayOrderStatusThread(Activity activity, String orderId, CheckPayOrderStatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
        mOrderId = orderId;
    }

    private final String getPayResultUrl(String orderId) {
        return Config.DOMAIN + "/v1/gchannel/pay/orderstatus?orderid=" + orderId;
    }

    private void openCheckPayOrderStatusDialog() {
        // Captured so that the dialog can call doCallback on this poller.
        final CheckPayOrderStatusThread thread = this;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogIsOpen == false) {
                    dialogIsOpen = true;
                    dialog = new CheckPayOrderStatusDialog(mActivity, thread);
                    dialog.show();
                }
            }
        });
    }

    /**
     * When an activity is present, the work is posted to the UI thread. The dialog dismissal and
     * the callback therefore run there, and the null check and the clear happen in sequence.
     */
    void doCallback(final int code, final String msg) {
        if (mActivity != null) {
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        if (dialogIsOpen) {
                            dialogIsOpen = false;
                            dialog.dismiss();
                        }
                        mCallback.callback(code, msg);
                        // After the first delivery, every further call finds the callback null and
                        // does nothing. The null also ends the polling loop in run.
                        mCallback = null;
                    }
                }
            };
            mActivity.runOnUiThread(run);
        } else {
            // Without an activity, the callback runs on the thread that called doCallback.
            if (mCallback != null) {
                mCallback.callback(code, msg);
                mCallback = null;
            }
        }

    }

    @Override
    public void run() {
        // Open the wait dialog and ask the server until a callback has been delivered: at once,
        // after 2s and then every 5s. A paid order (status "1") delivers code 0.
        openCheckPayOrderStatusDialog();
        // Requests go out at about 0 s, 2 s, 7 s, 12 s and so on, plus the time each request
        // takes.
        int time = 2000;
        while(this.mCallback != null){
            try {
                new GLGetRequest(mActivity, getPayResultUrl(mOrderId)) {
                    @Override
                    protected void onSuccess(int code, Map<?, ?> body) {
                        // The data entry of the body is cast to String and read as JSON for its
                        // status field. Any status other than "1" leaves the callback set, so
                        // polling continues.
                        if ("1".equals(JsonUtils.getValue((String) body.get("data"), "status"))) {
                            // If the user has already closed the dialog, this call finds mCallback
                            // null and the late success is dropped.
                            doCallback(0, "支付成功");
                        }
                    }
                }.run();
                Thread.sleep(time);
                if(time < 5000){
                    time = 5000;
                }
            }catch (InterruptedException ex){
                // An interrupt ends polling without delivering any callback.
                break;
            }
        }
    }

}
