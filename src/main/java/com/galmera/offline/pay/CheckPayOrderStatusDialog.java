/*
 * Shows a full-screen wait screen while an order's payment status is polled. The close control and
 * the return button both report the failure code to the owning poller through doCallback, which
 * dismisses this dialog and ends polling. The return button stays locked for ten seconds while a
 * countdown shows the seconds left, and then becomes clickable. The back key takes the same
 * failure path. The layout is chosen from Assembly.isPortrait in the constructor, so that flag
 * must be set before the dialog is built.
 */
package com.galmera.offline.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmera.offline.config.Assembly;
import com.galmera.offline.gameplus.utils.ResourceFinder;

class CheckPayOrderStatusDialog extends Dialog implements View.OnClickListener {
    private TextView mCloseBtn;
    /**
     * Resolved in the constructor but applied only in onCreate, when the dialog is first shown.
     */
    private int initLayoutId = 0;
    private Activity mActivity = null;
    private CheckPayOrderStatusThread mOwnerThread = null;

    public CheckPayOrderStatusDialog(Activity activity, CheckPayOrderStatusThread ownerThread) {
        super(activity, ResourceFinder.getStyleId(activity, "gl_dialog_full_screen"));
        mActivity = activity;
        mOwnerThread = ownerThread;
        setOwnerActivity(mActivity);
        initLayoutId = ResourceFinder.getLayoutId(mActivity, Assembly.isPortrait ? "gl_pt_pay_check_order_status_portrait" : "gl_pt_pay_check_order_status");
        // Touches outside do not dismiss the wait screen, so it closes only through doCallback.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler. The owner thread dismisses the dialog on the UI thread
        // and clears its callback, so a status result that arrives later is ignored.
        mOwnerThread.doCallback(Integer.parseInt("-10869604"), "支付失败，请稍后再试.");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initLayoutId);
        mCloseBtn = (TextView) findViewById(ResourceFinder.getId(mActivity, "order_close"));
        //取消按钮事件
        mCloseBtn.setOnClickListener(this);
        //返回游戏
        Button returnGameBtn = (Button) findViewById(ResourceFinder.getId(mActivity, "gl_pay_check_order_status_return_game_btn_id"));
        returnGameBtn.setOnClickListener(this);
        //计时操作
        CountDown timer = new CountDown(returnGameBtn, 10000, 1000);
        timer.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mOwnerThread.doCallback(Integer.parseInt("-10869604"), "支付失败，请稍后再试.");
            // Returning true consumes the key, so the default dialog cancel does not run and only
            // the failure callback closes the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class CountDown extends CountDownTimer {
        private Button mButton;

        public CountDown(Button button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mButton = button;
        }

        @Override
        public void onFinish() {
            // Restores the plain label, clickability and the active background once the ten
            // seconds are up.
            mButton.setText("返回游戏");
            mButton.setClickable(true);
            mButton.setBackgroundResource(ResourceFinder.getColorId(mActivity, "btn_red_bg"));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick reapplies the disabled state, so the button stays unclickable for the
            // whole countdown.
            mButton.setClickable(false);
            mButton.setBackgroundResource(ResourceFinder.getColorId(mActivity, "btn_grey_disable"));//不可点击的灰色
            mButton.setText("返回游戏" + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
