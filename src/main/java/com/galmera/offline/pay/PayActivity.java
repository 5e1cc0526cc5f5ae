/*
 * Hosts the payment web page in a full-screen web view and reports how the user left it. onCreate
 * signs and encrypts the OrderModel from the "orderData" extra and loads the pay URL with the
 * cipher, token and signature. The page can exit through the script bridge named gameplus
 * (closeWindow), through window.close, or through the back-key confirmation. Every exit goes
 * through finish(code, orderid), which runs the static event on the UI thread and then closes the
 * activity. Links that are not http or https are handed to other apps, and sms links are rewritten
 * to carry their message body.
 */
package com.galmera.offline.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.utils.EncoderUtil;
import com.galmera.offline.gameplus.utils.SignUtil;
import com.galmera.offline.gameplus.utils.ToastUtil;
import com.galmera.offline.gameplus.utils.log.Log;
import com.galmera.offline.gameplus.utils.security.DESUtil;
import com.galmera.offline.impl.RequestConstant;
import com.gsk.ui.WebViewGsk;

import java.net.URLDecoder;

public class PayActivity extends Activity {
    /**
     * Receives the exit code and order id once when the page is leaving. It must be assigned to
     * the static event field before the activity starts.
     */
    public interface ExitPayActivityEvent {
        void onEvent(int code, String orderid);
    }

    private static final String TAG = "PayActivity";

    /**
     * Static, so one listener is shared by every instance and the latest assignment wins.
     */
    public static ExitPayActivityEvent event;

    private ProgressDialog mProgressDialog;

    private WebViewGsk mWebView;

    private void initUI() {
        // Window features must be requested before any content is added, so this runs before
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWebView = new WebViewGsk(this);
        WebSettings setting = mWebView.getSettings();
        // Passwords and form data typed on the payment page are not stored by the web view.
        setting.setSavePassword(false);
        setting.setSaveFormData(false);
        setting.setSupportZoom(true);
        setting.setDomStorageEnabled(true);
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(false);
        setting.setSupportMultipleWindows(false);
        // Exposes this activity's @JavascriptInterface methods to page script as the object
        // gameplus. On current platforms only the annotated methods can be called from the page.
        mWebView.addJavascriptInterface(this, "gameplus");
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        final PayActivity activity = this;
        // Downloads are never fetched. The URL is opened with a VIEW intent in the app-market
        // category instead.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(
                    String url,
                    String userAgent,
                    String contentDisposition,
                    String mimetype,
                    long contentLength
            ) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_APP_MARKET);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
        FrameLayout.LayoutParams layoutParams;
        // Both dimensions fill the parent, so the web view covers the whole window.
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT
        );
        addContentView(mWebView, layoutParams);
        addProgressbar();
    }

    protected void addProgressbar() {
        // Created here only. onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("加载中, 请稍候...");
    }

    @JavascriptInterface // 必须
    public void closeWindow(int code, String orderid) {
        Log.debug(TAG, "web calling: closeWindow, code=" + code + ", orderId=" + orderid);
        finish(code, orderid);
    }

    /**
     * Overloads Activity.finish. The listener runs before the activity closes, and with no
     * listener set the page simply closes.
     */
    public void finish(final int code, final String orderid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != event) {
                    event.onEvent(code, orderid);
                }
                Log.debug(TAG, "PayActivity finish");
                PayActivity.this.finish();
            }
        });
    }

    @JavascriptInterface // 必须
    public void goBack() {
        // Does nothing when the web view has no history to go back to.
        if (mWebView.canGoBack()) {
            Log.debug(TAG, "WebView goBack");
            mWebView.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "PayActivity onCreate start");
        super.onCreate(savedInstanceState);
        Log.debug(TAG, "PayActivity onCreate1");
        initUI();
        Intent intent = this.getIntent();
        OrderModel data = (OrderModel) intent.getSerializableExtra("orderData");
        // Without the extra, nothing is loaded and the web view stays empty.
        if (data != null) {
            // The signature covers data.getString(), while the encrypted payload uses
            // getEncodeString() with Config.RANDOM_KEY.
            String sign = SignUtil.sign(data.getString());
            String cipher = "";
            try {
                cipher = DESUtil.des3encrypt(data.getEncodeString(), Config.RANDOM_KEY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only the cipher goes through EncoderUtil.encode. The token and the signature are
            // appended as they are.
            String url = RequestConstant.getPayWeb() + "?cipher=" + EncoderUtil.encode(cipher) + "&token=" + Config.TOKEN + "&sign=" + sign;
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        Log.debug(TAG, "PayActivity onDestroy");
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The web view gets the back key first through doBackKeyClick. The confirmation
            // appears only when there is no view or that call returns false.
            if (mWebView == null || !mWebView.doBackKeyClick()) {
                final PayActivity activity = this;
                AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
                builder.setMessage("是否结束支付返回游戏？")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which
                                    ) {
                                        // Confirming exits with code 0 and a null order id.
                                        // PayImpl reports that as a failure without polling.
                                        activity.finish(0, null);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which
                                    ) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // Back is always consumed, so the back key alone never closes this activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with an inline UTF-8 message page. This also
            // overwrites the web view's history entry for the failed URL.
            String data = "<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" /></head><body style='text-align:center;line-height:300px;'>网络连接超时，请检查网络或稍候再试！</body></html>";
            mWebView.loadData(data, "text/html; charset=UTF-8", "UTF-8");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // http and https links load in this same view. Returning true for every URL keeps the
            // web view from handling any link on its own.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // For example, "sms:123?body=a%20b" becomes a SENDTO intent for "sms:123" with
                    // the extra sms_body set to "a b". Other schemes get a plain VIEW intent on
                    // the full URI.
                    String[] args = url.split("\\?body=");
                    if (scheme.equalsIgnoreCase("sms") && args.length > 1) {
                        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse(args[0]));
                        sms.putExtra("sms_body", URLDecoder.decode(args[1]));
                        sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i = sms;
                    }
                    // Any failure to start an activity, such as having no app for the scheme, is
                    // swallowed, so the link simply does nothing.
                    view.getContext().startActivity(i);
                } catch (Exception e) {
                }
            }
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            Log.debug(TAG, "PayActivity onCloseWindow");
            // A window.close from the page exits with code 0 and a null order id, the same as the
            // back-key confirmation.
            PayActivity.this.finish(0, null);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (message != null) {
                // Page alerts become toasts. result.cancel() releases the page script at once, so
                // an alert never waits for the user.
                ToastUtil.showMessage(PayActivity.this, message);
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK maps to confirm, while the neutral cancel button and a dismissed dialog both map
            // to cancel. The page's confirm() therefore always gets an answer.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("请确认")
                    .setMessage(message)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which
                                ) {
                                    result.confirm();
                                }
                            })
                    .setNeutralButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which
                                ) {
                                    result.cancel();
                                }
                            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            builder.show();
            return true;
        }
    }
}
