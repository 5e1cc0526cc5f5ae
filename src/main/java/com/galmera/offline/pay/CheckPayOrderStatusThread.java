package com.galmera.offline.pay;

import android.app.Activity;

import com.galmera.offline.config.Config;

class CheckPayOrderStatusThread implements Runnable {

    private static final String TAG = "CheckPayOrderStatusThread";

    private String mOrderId = null;
    private Activity mActivity = null;
    private boolean dialogIsOpen = false;

    private CheckPayOrderStatusDialog dialog = null;
    private volatile CheckPayOrderStatusCallback mCallback = null;

    public CheckPayOrderStatusThread(Activity activity, String orderId, CheckPayOrderStatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
        mOrderId = orderId;
    }

    private final String getPayResultUrl(String orderId) {
        String url = Config.DOMAIN + "/v1/gchannel/pay/orderstatus?orderid=" + orderId;
        return url;
    }

    private void openCheckPayOrderStatusDialog() {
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
                        mCallback = null;
                    }
                }
            };
            mActivity.runOnUiThread(run);
        } else {
            if (mCallback != null) {
                mCallback.callback(code, msg);
                mCallback = null;
            }
        }

    }

    @Override
    public void run() {
        // Wait until a callback has been delivered, polling every 2s first and then every 5s
        int time = 2000;
        while(this.mCallback != null){
            try {
                Thread.sleep(time);
                if(time < 5000){
                    time = 5000;
                }
            }catch (InterruptedException ex){
                break;
            }
        }
    }

}
