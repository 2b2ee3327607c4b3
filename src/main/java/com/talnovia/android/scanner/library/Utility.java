package com.talnovia.android.scanner.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

/**
 * This class contains static methods for playing sounds and handling vibration as well as several constant
 * values for format types and the like.
 */
public class Utility {
    public final static int MSG_PREVIEW_FRAME = 0;
    public final static int MSG_SCAN_SUCCESS = 1;
    public final static int MSG_SCAN_FAIL = 2;
    public final static int MSG_SCAN_STOP = 3;
    public final static int MSG_AUTO_FOCUS = 4;
    public final static int MSG_REQUEST_PREVIEW = 5;
    /**
     * Listed in order of preference.
     */
    public final static Integer[] PreferredPreviewFormats = {
            ImageFormat.NV21,
            ImageFormat.YV12,
            ImageFormat.YUV_420_888
    };
    // format types
    public static final int FORMAT_VIN = 0x0001;
    public static final int FORMAT_EAN = 0x0002;
    public static final int FORMAT_CODE128 = 0x0004;
    public static final int FORMAT_CODE39 = 0x0008;
    public static final int FORMAT_DMTX = 0x0010;
    public static final int FORMAT_QR = 0x0020;
    private static MediaPlayer player;

    /**
     * Plays the sound, if any, and starts the vibrator with a 200ms cycle.
     *
     * @param context (An Activity context)
     */
    public static void vibrate(Context context) {
        // Creates an empty player if none is set; starting a player that has no source does not
        // play a sound.
        getPlayer();
        if (player != null) {
            player.start();
        }
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms and needs the VIBRATE permission.
        v.vibrate(200);
    }

    /**
     * Pass in the resource id of the sound to use when beeping on successful barcode scans.
     *
     * @param context is the Activity context
     * @param resid   is the resource id
     */
    public static void setSound(Context context, int resid) {
        // The player that is replaced is released first.
        getPlayer().release();
        if (resid == 0) {
            // A resid of 0 turns the beep off; vibrate then makes an empty player again.
            player = null;
        } else {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds after each play so the next scan plays from the start.
                    mp.seekTo(0);
                }
            });
            AssetFileDescriptor file = context.getResources().openRawResourceFd(resid);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                player.setVolume(1.0f, 1.0f);
                player.prepare();
            } catch (IOException e) {
                // A sound that fails to load leaves no sound instead of a broken player.
                player = null;
            }
        }
    }

    private static MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }
}
