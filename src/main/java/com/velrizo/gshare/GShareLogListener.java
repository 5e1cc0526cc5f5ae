/*
 * A decorator between an engine and the caller's listener. Each final result is logged before the
 * caller hears of it, so the event is recorded even when there is no listener.
 */
package com.velrizo.gshare;

import android.content.Context;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.util.glog.GLogUtils;
import com.velrizo.gshare.util.glog.GShareResult;

/**
 * Wraps the caller's listener, which may be null: forwards each call to it and records each
 * share result (complete, cancel, error) as a share result event.
 */
public class GShareLogListener implements GShareListener {

    private final Context m_context;
    private final GShareListener m_shareListener;

    public GShareLogListener(Context context, GShareListener shareListener) {
        m_context = context;
        m_shareListener = shareListener;
    }

    @Override
    public void onOpen(GSharePlatformType platformType) {
        // onOpen is forwarded but not logged; only final outcomes become events.
        if (m_shareListener != null) {
            m_shareListener.onOpen(platformType);
        }
    }

    @Override
    public void onComplete(GSharePlatformType platformType) {
        // Logging comes first, so a listener that throws still leaves the event recorded.
        GLogUtils.shareResult(m_context, GShareResult.SUCCESS, null);
        if (m_shareListener != null) {
            m_shareListener.onComplete(platformType);
        }
    }

    @Override
    public void onCancel(GSharePlatformType platformType) {
        GLogUtils.shareResult(m_context, GShareResult.CANCEL, null);
        if (m_shareListener != null) {
            m_shareListener.onCancel(platformType);
        }
    }

    @Override
    public void onError(GSharePlatformType platformType, String strErrorMsg) {
        // The error text goes into the event; success and cancel carry no detail, so they pass
        // null.
        GLogUtils.shareResult(m_context, GShareResult.FAIL, strErrorMsg);
        if (m_shareListener != null) {
            m_shareListener.onError(platformType, strErrorMsg);
        }
    }
}
