/*
 * Robolectric tests that drive MainActivity through its Capacitor bridge. Each test builds a fresh
 * activity and then sends plugin calls the same way the web page does, through the bridge's
 * JavaScript interface. The tests then read the answer from the last script evaluated in the
 * WebView. They check the foreground service that is started and stopped, the visibility values
 * WebViewTetap forwards, and the MediaStore row written by simpanGaleri. The static
 * WebViewTetap.tetapHidup flag is shared between the tests, so it is reset before each one.
 */
package com.ralrador.videoai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AplikasiTest {
    private MainActivity aktivitas;
    private WebView webView;
    /**
     * Callback id counter. JUnit builds a new instance for each test, so it starts at 0 every
     * time, and the first call in a test gets id "1".
     */
    private int nomor;

    @Before
    public void buka() {
        // The static flag outlives a test, and the earlier tests leave it true, so it must be
        // cleared before the activity is built.
        WebViewTetap.tetapHidup = false;
        PackageInfo paket = new PackageInfo();
        paket.packageName = "com.google.android.webview";
        paket.versionName = "120.0";
        // Registers a WebView package before setup, so any lookup of the current WebView package
        // during activity creation finds this one instead of none.
        ShadowWebView.setCurrentWebViewPackage(paket);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before a test runs.
        aktivitas = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = aktivitas.getBridge().getWebView();
    }

    /** Calls a plugin method as the web side does and returns the answer that reaches the WebView. */
    private JSONObject panggil(String plugin, String metode, String opsi) throws Exception {
        // Pre-increment gives each call its own id, which is later searched for in the evaluated
        // script to match the answer to this call.
        String id = "\"callbackId\":\"" + ++nomor + "\"";
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // opsi is spliced in unquoted, so callers must pass valid JSON such as "{}".
        handler.postMessage("{" + id + ",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metode
                + "\",\"options\":" + opsi + ",\"type\":\"message\"}");
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds in all. idle() runs the
        // queued main-looper tasks, and the sleep leaves time for work done on other threads.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) {
                // The answer is a script call whose argument is the JSON, so the text between the
                // first '(' and the last ')' is kept. For example, "f({...})" yields "{...}".
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Tidak ada jawaban untuk " + metode);
    }

    private Cursor video(String nama) {
        // Column order is fixed: 0 id, 1 MIME type, 2 relative path, 3 pending flag. The
        // assertions below read the columns by these indexes. The caller must close the cursor.
        return aktivitas.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media._ID, Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_PENDING},
                Media.DISPLAY_NAME + "=?", new String[]{nama}, null);
    }

    @Test
    public void aplikasiMemasangWebViewTetapDanKeduaPlugin() {
        assertTrue(aktivitas.findViewById(R.id.webview) instanceof WebViewTetap);
        assertNotNull(aktivitas.getBridge().getPlugin("JagaHidup"));
        assertNotNull(aktivitas.getBridge().getPlugin("PerangkatVideo"));
    }

    @Test
    public void mulaiMenjalankanLayananLatarDepan() throws Exception {
        assertTrue(panggil("JagaHidup", "mulai", "{}").getBoolean("success"));
        assertTrue(WebViewTetap.tetapHidup);
        Intent mulai = shadowOf(aktivitas.getApplication()).getNextStartedService();
        assertEquals(JagaHidupService.class.getName(), mulai.getComponent().getClassName());

        JagaHidupService layanan = Robolectric.buildService(JagaHidupService.class, mulai).create().get();
        // Calls onStartCommand directly with start id 1 to check the restart policy it returns.
        assertEquals(JagaHidupService.START_NOT_STICKY, layanan.onStartCommand(mulai, 0, 1));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, layanan.getForegroundServiceType());
        Notification n = shadowOf(layanan).getLastForegroundNotification();
        assertEquals("sambungan_claude", n.getChannelId());
        assertNotNull(layanan.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_hypemotion, n.getSmallIcon().getResId());
        assertNotNull(aktivitas.getDrawable(R.drawable.ic_stat_hypemotion));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void berhentiMematikanLayanan() throws Exception {
        panggil("JagaHidup", "mulai", "{}");
        assertTrue(panggil("JagaHidup", "berhenti", "{}").getBoolean("success"));
        assertFalse(WebViewTetap.tetapHidup);
        assertEquals(JagaHidupService.class.getName(),
                shadowOf(aktivitas.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Records what reaches WebView.onWindowVisibilityChanged. */
    @Implements(WebView.class)
    public static class ShadowPencatat extends ShadowWebView {
        /**
         * Static, so the list survives across WebView instances. The test clears it before use.
         */
        static final List<Integer> sampai = new ArrayList<>();

        @Implementation
        protected void onWindowVisibilityChanged(int visibility) {
            // Records the value and does not run the real method, so the list shows exactly what
            // reached WebView.
            sampai.add(visibility);
        }
    }

    @Test
    @Config(shadows = ShadowPencatat.class)
    public void webViewTetapMengubahVisibilitasHanyaSaatTetapHidup() {
        WebViewTetap tetap = (WebViewTetap) webView;
        ShadowPencatat.sampai.clear();
        WebViewTetap.tetapHidup = true;
        tetap.onWindowVisibilityChanged(View.INVISIBLE);
        tetap.onWindowVisibilityChanged(View.GONE);
        tetap.onWindowVisibilityChanged(View.VISIBLE);
        WebViewTetap.tetapHidup = false;
        tetap.onWindowVisibilityChanged(View.INVISIBLE);
        tetap.onWindowVisibilityChanged(View.GONE);
        tetap.onWindowVisibilityChanged(View.VISIBLE);
        // While the flag is true, each of the three calls arrives as VISIBLE. Once it is false,
        // INVISIBLE, GONE and VISIBLE pass through unchanged.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE),
                ShadowPencatat.sampai);
    }

    @Test
    public void simpanGaleriMenerbitkanVideoDiMoviesVideoAI() throws Exception {
        // 300 KiB of bytes from seed 7, so the content is the same on every run and can be
        // compared byte for byte after the copy.
        byte[] isi = new byte[300 * 1024];
        new Random(7).nextBytes(isi);
        File asal = File.createTempFile("klip", ".mp4");
        Files.write(asal.toPath(), isi);
        assertTrue(panggil("PerangkatVideo", "simpanGaleri",
                "{\"path\":\"" + Uri.fromFile(asal) + "\",\"nama\":\"klip.mp4\"}").getBoolean("success"));
        try (Cursor c = video("klip.mp4")) {
            assertTrue(c.moveToFirst());
            assertEquals("video/mp4", c.getString(1));
            assertEquals("Movies/VideoAI", c.getString(2));
            // A pending flag of 0 means the row has been published, not left pending.
            assertEquals(0, c.getInt(3));
            try (InputStream masuk = aktivitas.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                assertArrayEquals(isi, masuk.readAllBytes());
            }
        }
    }

    @Test
    public void simpanGaleriMenolakBerkasYangTidakAda() throws Exception {
        // With no path at all, the plugin rejects with this exact message.
        assertEquals("Berkas video tidak ditemukan.",
                panggil("PerangkatVideo", "simpanGaleri", "{}").getJSONObject("error").getString("message"));
        // A path to a file that does not exist fails later, with the save-failure prefix followed
        // by the error detail.
        String pesan = panggil("PerangkatVideo", "simpanGaleri", "{\"path\":\"/tidak/ada.mp4\",\"nama\":\"ada.mp4\"}")
                .getJSONObject("error").getString("message");
        assertTrue(pesan, pesan.startsWith("Gagal menyimpan ke Galeri: "));
        // The failed save must leave no MediaStore row behind under the requested name.
        try (Cursor c = video("ada.mp4")) {
            assertEquals(0, c.getCount());
        }
    }
}
