/*
 * Launches the payment page and turns its exit into the caller's PayCallback. goPayActivity
 * installs the static PayActivity.event and then starts PayActivity with the order. When the page
 * exits, code -1 reports a cancellation and an empty order id reports a failure. Any other exit
 * starts status polling, whose result is mapped either to success or to a failure. A successful
 * order that carries a code key gets its own distinct code. Every report carries the same map of
 * order, area, product, extend and user ids.
 */
package com.galmera.offline.pay;

import android.app.Activity;
import android.content.Intent;

import com.galmera.offline.config.Assembly;
import com.galmera.offline.gameplus.utils.GLRequestExecutor;
import com.galmera.offline.gameplus.utils.StringUtils;
import com.galmera.offline.gameplus.utils.log.Log;
import com.galmera.offline.impl.ErrorCodeUtil;

import java.util.HashMap;
import java.util.Map;

public class PayImpl {
    private static final String TAG = "PayImpl";

    /**
     * The received callback is wrapped in one that simply forwards, and the poller is run through
     * GLRequestExecutor.doAsync.
     */
    private static void checkOrderStatus(Activity _context, String _orderid, boolean _isPortrait, final CheckPayOrderStatusCallback callback) {
        // Written before the poller starts, because the wait dialog it creates chooses its layout
        // from this global flag.
        Assembly.isPortrait = _isPortrait;
        GLRequestExecutor.doAsync(new CheckPayOrderStatusThread(_context, _orderid,
                new CheckPayOrderStatusCallback() {
                    @Override
                    public void callback(int code, String msg) {
                        callback.callback(code, msg);
                    }
                }
        ));
    }

    /**
     * 跳转到充值界面
     */
    public static void goPayActivity(final Activity _context, final String _userId, final String _orderid, final String _areaId, final String _productId, final String _extend, final PayCallback _callback, final OrderModel orderModel) {
        // Starting another payment before this page exits replaces this listener, because the
        // field is static.
        PayActivity.event = new PayActivity.ExitPayActivityEvent() {
            @Override
            public void onEvent(int code, String orderid) {
                // Built from goPayActivity's own arguments, so the reported orderid is _orderid,
                // not the id the page returned.
                final Map<String, String> retMap = new HashMap<String, String>();
                retMap.put("orderid", _orderid);
                retMap.put("areaid", _areaId);
                retMap.put("productid", _productId);
                retMap.put("extend", _extend);
                retMap.put("userid", _userId);
                switch (code) {
                    // Exit code -1 from the page is reported as a cancellation, with no polling.
                    case -1: {
                        if (null != _callback) {
                            _callback.callback(Integer.parseInt("-10869609"), ErrorCodeUtil.getMessageByErrorCode("-10869609", "取消支付"), retMap);
                        }
                        break;
                    }
                    default: {
                        // 如果订单id为空的话，就提示充值失败了
                        if (StringUtils.isNull(orderid)) {
                            if (null != _callback) {
                                _callback.callback(Integer.parseInt("-10869604"), ErrorCodeUtil.getMessageByErrorCode("-10869604", "支付失败，请稍后再试"), retMap);
                            }
                            break;
                        }
                        // 检测充值是否成功
                        PayImpl.checkOrderStatus(_context, orderid, Assembly.isPortrait, new CheckPayOrderStatusCallback() {
                            @Override
                            public void callback(int code, String msg) {
                                if (null != _callback) {
                                    switch (code) {
                                        // The poller delivers code 0 only after a response with
                                        // status "1".
                                        case 0: {
                                            // 支付成功
                                            if (StringUtils.isNotEmpty(orderModel.getCodeKey())) {
                                                _callback.callback(Integer.valueOf("-10869638"),
                                                        "扫码支付成功。", retMap);
                                            } else
                                                _callback.callback(Integer.valueOf("0"),
                                                        "支付成功。", retMap);
                                            break;
                                        }
                                        // There is no break, so after logging this case falls
                                        // through and also reports failure.
                                        case -1: {
                                            // 玩家放弃等待，按支付失败处理
                                            Log.debug(PayImpl.TAG, "玩家放弃等待...........");
                                        }
                                        // Any other code, including the dialog's failure code, is
                                        // reported as a failed payment.
                                        default: {
                                            // 支付失败
                                            _callback.callback(Integer.valueOf("-10869604"),
                                                    ErrorCodeUtil.getMessageByErrorCode("-10869604", "支付失败，请稍后再试"), retMap);
                                        }
                                    }
                                }
                            }
                        });
                        // Ends the listener, because the polling callback delivers the result
                        // later.
                        return;
                    }
                }
            }

        };
        Intent intent = new Intent(_context, PayActivity.class);
        // The order travels as a Serializable extra under "orderData", which PayActivity.onCreate
        // reads back.
        intent.putExtra("orderData", orderModel);
        _context.startActivity(intent);
    }


}
