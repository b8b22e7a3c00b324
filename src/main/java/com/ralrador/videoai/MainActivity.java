package com.ralrador.videoai;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity utama — mendaftarkan plugin SEBELUM WebView dibuat (super.onCreate).
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JagaHidupPlugin.class);
        // Penyimpan video ke Galeri.
        registerPlugin(PerangkatVideoPlugin.class);
        // This must stay last, because plugins registered after this call are not seen by the
        // bridge.
        super.onCreate(savedInstanceState);
    }
}
