/*
 * Builds a dialog that lists the given platforms as entries of equal width in one row, and reports
 * which one the user picked. The caller sets the two listeners, then shows the dialog, and
 * onCreate builds the rows from the parallel lists. Picking an entry or cancelling closes the
 * dialog before the listener hears of it, while saving leaves the dialog open. The layout and the
 * views are found by name in the app's own package, so the app has to ship a layout and ids with
 * those names.
 */
package com.velrizo.gshare.share_dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrizo.gshare.util.GShareBaseUtility;

import java.util.List;

/**
 * 分享平台选择框：每个平台一项（图标与名称），另有保存与取消按钮。布局与控件按名称查找。
 */
public class GShareDialog extends Dialog {

    public interface GShareDialogCancelListener {
        void onClickCancel();

        void saveFile();
    }

    public interface OnClickListener {
        void OnClick(View view, int position);
    }

    /**
     * Entry labels, read by index alongside m_lstImgs; both lists are held, not copied.
     */
    private final List<String> m_lstTexts;
    private final List<Integer> m_lstImgs;
    /**
     * May stay null; then cancel only closes the dialog and save does nothing.
     */
    private GShareDialogCancelListener m_cancelListener;
    /**
     * May stay null; then a picked entry only closes the dialog.
     */
    private OnClickListener m_onClickListener;

    /**
     * Entry i shows texts[i] over the drawable imgs[i]; the two lists are parallel.
     */
    public GShareDialog(Context context, List<String> texts, List<Integer> imgs) {
        super(context);
        m_lstTexts = texts;
        m_lstImgs = imgs;
    }

    /**
     * Looks a resource up by name and type in the app's own package rather than by a generated id.
     */
    private int getResourceId(String strName, String strType) {
        return GShareBaseUtility.getResourceId(getContext(), strName, strType, getContext().getPackageName());
    }

    /**
     * A click on an entry closes the dialog and reports the entry's position; cancel closes it and
     * reports onClickCancel; save reports saveFile and leaves the dialog open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because the window takes no
        // feature requests once it has content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResourceId("gshare_dialog", "layout"));

        LinearLayout platformsLayout = (LinearLayout) findViewById(getResourceId("gshare_dialog_platforms", "id"));
        // Runs over the labels, so each label needs a drawable at the same index in m_lstImgs; an
        // empty label list gives an empty row.
        for (int i = 0; i < m_lstTexts.size(); i++) {
            // The loop index is copied to a final local so that each click listener reports its
            // own entry's index.
            final int position = i;
            TextView entry = new TextView(getContext());
            entry.setText(m_lstTexts.get(i));
            entry.setGravity(Gravity.CENTER);
            // The drawable sits above the label, in its own size.
            entry.setCompoundDrawablesWithIntrinsicBounds(0, m_lstImgs.get(i), 0, 0);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (m_onClickListener != null) {
                        m_onClickListener.OnClick(view, position);
                    }
                }
            });
            // A width of 0 with weight 1 shares the row equally: with five entries each gets a
            // fifth of the width.
            platformsLayout.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // Cancel closes the dialog first, so the listener runs after the dialog is already gone.
        findViewById(getResourceId("gshare_dialog_cancel", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (m_cancelListener != null) {
                    m_cancelListener.onClickCancel();
                }
            }
        });
        // Save does not dismiss, so the user can still pick a platform afterwards.
        findViewById(getResourceId("gshare_dialog_save", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_cancelListener != null) {
                    m_cancelListener.saveFile();
                }
            }
        });
    }

    public void SetDialogCancelListener(GShareDialogCancelListener cancelListener) {
        m_cancelListener = cancelListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        m_onClickListener = onClickListener;
    }
}
