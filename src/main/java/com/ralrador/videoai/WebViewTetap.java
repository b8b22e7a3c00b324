package com.ralrador.videoai;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView yang, selama mode jaga hidup aktif, tetap melaporkan dirinya terlihat
 * saat jendelanya tidak terlihat, agar tidak di-pause sistem.
 */
public class WebViewTetap extends CapacitorWebView {
    /** Dinyalakan JagaHidupPlugin.mulai dan dimatikan JagaHidupPlugin.berhenti. */
    static volatile boolean tetapHidup = false;

    public WebViewTetap(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setRendererPriorityPolicy exists only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Renderer tetap berprioritas penting, juga saat WebView tidak terlihat.
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Hidden states are rewritten only while tetapHidup is set. VISIBLE always passes through
        // unchanged.
        if (tetapHidup && visibility != View.VISIBLE) {
            // GONE is dropped entirely, so the WebView keeps the last visibility it received.
            if (visibility != View.GONE) {
                // INVISIBLE: kasih tahu WebView-nya tetap “terlihat”, biar tidak di-pause sistem.
                super.onWindowVisibilityChanged(View.VISIBLE);
            }
            // GONE: perubahan diabaikan, tidak diteruskan ke WebView.
            return;
        }
        // Keadaan normal: teruskan apa adanya.
        super.onWindowVisibilityChanged(visibility);
    }
}
