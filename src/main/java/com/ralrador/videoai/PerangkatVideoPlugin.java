/*
 * Copies a video file named by the web caller into the device gallery under Movies/VideoAI.
 * simpanGaleri asks for the legacy storage permission only below Android 10, then kerjakanSimpan
 * reads the path and name and hands the copy to a background thread. From Android 10 the file goes
 * through MediaStore as a pending entry that is published after the copy. Older versions write
 * into the public Movies folder and ask the media scanner to index it. salin does the byte copy
 * for both paths.
 */
package com.ralrador.videoai;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(
    name = "PerangkatVideo",
    permissions = {
        @Permission(alias = "simpan", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
    }
)
public class PerangkatVideoPlugin extends Plugin {

    private static final String ALBUM = "VideoAI";

    /** Masukkan mp4 ke Galeri, folder Movies/VideoAI. */
    @PluginMethod
    public void simpanGaleri(PluginCall call) {
        // Android 10 and later write through MediaStore without this permission, so only older
        // versions ask for it; the call then resumes in izinSimpan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("simpan") != PermissionState.GRANTED) {
            requestPermissionForAlias("simpan", call, "izinSimpan");
            return;
        }
        kerjakanSimpan(call);
    }

    @PermissionCallback
    private void izinSimpan(PluginCall call) {
        if (getPermissionState("simpan") == PermissionState.GRANTED) {
            kerjakanSimpan(call);
        } else {
            call.reject("Izin penyimpanan ditolak, jadi video belum masuk Galeri.");
        }
    }

    private void kerjakanSimpan(PluginCall call) {
        String path = call.getString("path");
        // Without a name the file is saved as video.mp4; on older versions an existing file with
        // that name is overwritten.
        String nama = call.getString("nama", "video.mp4");
        if (path == null) {
            call.reject("Berkas video tidak ditemukan.");
            return;
        }
        // The copy runs on its own thread, and the call is settled from that thread once the copy
        // is done.
        new Thread(() -> {
            try {
                File asal = new File(Uri.parse(path).getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    simpanMediaStore(asal, nama);
                } else {
                    simpanLama(asal, nama);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("Gagal menyimpan ke Galeri: " + e.getMessage());
            }
        }).start();
    }

    private void simpanMediaStore(File asal, String nama) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues nilai = new ContentValues();
        nilai.put(MediaStore.Video.Media.DISPLAY_NAME, nama);
        nilai.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        nilai.put(MediaStore.Video.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/" + ALBUM);
        // While IS_PENDING is 1, other apps do not see the entry; it is set back to 0 after the
        // copy.
        nilai.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri tujuan = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, nilai);
        if (tujuan == null) throw new IOException("Galeri menolak berkas baru");
        try (InputStream masuk = new FileInputStream(asal);
             OutputStream keluar = resolver.openOutputStream(tujuan)) {
            if (keluar == null) throw new IOException("Galeri tidak bisa ditulis");
            salin(masuk, keluar);
        } catch (IOException e) {
            // A failed copy deletes the half-written entry so no broken video stays in the
            // gallery.
            resolver.delete(tujuan, null, null);
            throw e;
        }
        nilai.clear();
        nilai.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(tujuan, nilai, null, null);
    }

    private void simpanLama(File asal, String nama) throws IOException {
        // Android < 10: tulis langsung ke folder Movies publik lalu minta dipindai.
        File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                ALBUM);
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Folder Galeri tidak bisa dibuat");
        File tujuan = new File(folder, nama);
        try (InputStream masuk = new FileInputStream(asal);
             OutputStream keluar = new FileOutputStream(tujuan)) {
            salin(masuk, keluar);
        }
        // Scanning runs asynchronously with no callback, so the call may resolve before the
        // gallery lists the file.
        MediaScannerConnection.scanFile(getContext(),
                new String[]{tujuan.getAbsolutePath()}, new String[]{"video/mp4"}, null);
    }

    private static void salin(InputStream masuk, OutputStream keluar) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        int jumlah;
        // Copies in chunks of up to 256 KiB until read reports the end of the stream.
        while ((jumlah = masuk.read(buffer)) > 0) {
            keluar.write(buffer, 0, jumlah);
        }
    }
}
