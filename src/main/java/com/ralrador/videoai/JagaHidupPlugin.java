/*
 * Exposes two bridge calls to the web code: one starts the foreground service and sets the WebView
 * keep-visible flag, the other clears the flag and stops the service.
 */
package com.ralrador.videoai;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "JagaHidup")
public class JagaHidupPlugin extends Plugin {
    @PluginMethod
    public void mulai(PluginCall call) {
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), JagaHidupService.class));
        WebViewTetap.tetapHidup = true;
        call.resolve();
    }

    @PluginMethod
    public void berhenti(PluginCall call) {
        WebViewTetap.tetapHidup = false;
        // The flag is cleared first so the WebView goes back to normal pausing.
        getContext().stopService(new Intent(getContext(), JagaHidupService.class));
        call.resolve();
    }
}
