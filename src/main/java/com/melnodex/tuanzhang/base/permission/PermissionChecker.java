/*
 * Decides whether a single permission is granted. From API 23 it uses the platform permission
 * check through SensitiveApiGuard. Below that it probes the hardware itself, trying to record
 * audio for RECORD_AUDIO or to open a camera for CAMERA, and treats every other permission as
 * granted.
 */
package com.melnodex.tuanzhang.base.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class PermissionChecker {
    static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return SensitiveApiGuard.checkPermissionCompat(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return checkLegacyPermission(context, permission);
        }
    }

    private static boolean checkLegacyPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false;
        }
        // Only the camera and the microphone are probed; any other permission name returns true.
        switch (permission) {
            case Manifest.permission.CAMERA:
                return canUseCamera();
            case Manifest.permission.RECORD_AUDIO:
                return canRecordAudio();
            default:
                return true;
        }
    }

    static boolean canRecordAudio() {
        // Asks for the smallest buffer for 44100 Hz mono 16-bit PCM, then opens a microphone
        // recorder with that same rate, format and size.
        int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            SensitiveApiGuard.startRecording(audioRecord);
            // Access counts as working only if the recorder reached the recording state and a read
            // returned at least one byte; a read of 0 or a negative error code gives false.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                byte[] bytes = new byte[minBufferSize];
                int read = audioRecord.read(bytes, 0, bytes.length);
                if (read <= 0) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including the early returns inside try, so the recorder is
            // released whether the probe passes or fails.
            if (audioRecord != null) {
                SensitiveApiGuard.releaseRecord(audioRecord);
            }
        }
    }

    static boolean canUseCamera() {
        try {
            // Opening the default camera and releasing it at once proves access; a
            // RuntimeException from open or release is reported as no access.
            Camera camera = Camera.open();
            camera.release();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
