/*
 * Plays a job alert: a short alarm-stream beep, then the given text spoken one to three times
 * through TextToSpeech. A partial wake lock and transient audio focus are held throughout. Callers
 * check claimAnnouncement first; it records the last booking announced in the session preferences
 * so the same booking is not spoken twice within ten minutes. playBlocking does the work on the
 * calling thread and posts TextToSpeech creation and shutdown to the main looper. playAsync runs
 * it on a new thread.
 */
package com.galsalor.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared full job-alert player.
 *
 * Uses RingtoneManager sounds + TextToSpeech and duplicate suppression.
 */
public final class JobAlertPlayer {
    /**
     * This is the same preferences file the messaging service uses, so job_alert_rings and the
     * last-spoken keys are shared.
     */
    private static final String PREFS = "galsalor_partner_session";

    private JobAlertPlayer() {}

    /**
     * Returns true when the caller may speak; a null or blank id always passes and records
     * nothing. Example: booking B12 claimed at t returns false at t+9 min, but true at t+11 min,
     * which restarts the window. The class lock serialises checks in this process, and apply
     * updates the in-memory preferences at once, so a second caller sees the first claim.
     */
    public static boolean claimAnnouncement(Context context, String bookingId) {
        synchronized (JobAlertPlayer.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = bookingId == null ? "" : bookingId.trim();
            long now = System.currentTimeMillis();
            if (!id.isEmpty()) {
                String last = prefs.getString("lastSpokenJobId", "");
                long lastAt = prefs.getLong("lastSpokenJobAt", 0L);
                // Same booking announcement max once every 10 minutes.
                if (id.equals(last) && now - lastAt < 10 * 60 * 1000L) return false;
                // Only a successful claim moves the timestamp, so the window counts from the last
                // spoken alert, not the last push.
                prefs.edit().putString("lastSpokenJobId", id).putLong("lastSpokenJobAt", now)
                        .putString("lastNotifiedAssignedJobId", id).apply();
            }
            return true;
        }
    }

    public static void playBlocking(Context context, String text) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Clamped to 1..3 with a default of 2, so a stored 5 becomes 3 and a stored 0 becomes 1.
        int rings = Math.max(1, Math.min(3, prefs.getInt("job_alert_rings", 2)));
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galsalor:jobalert");
                // The timeout covers the longest run: a 0.7 s beep, up to 8 s of init and up to 25
                // s of speech stay under 45 s.
                wl.acquire(45_000L);
            }
        } catch (Exception ignored) {}

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        CountDownLatch ttsReady = new CountDownLatch(1);
        final TextToSpeech[] ttsHolder = new TextToSpeech[1];
        // Starts as ERROR, so a failed or timed-out initialisation means nothing is spoken.
        final int[] status = new int[]{TextToSpeech.ERROR};
        try {
            if (am != null) {
                am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // The engine is created on the main looper. Called from the main thread, this post
            // could not run while the await below blocks, so the 8 s wait would expire with no
            // speech.
            main.post(() -> {
                try {
                    ttsHolder[0] = new TextToSpeech(app, code -> {
                        status[0] = code;
                        ttsReady.countDown();
                    });
                } catch (Exception e) { ttsReady.countDown(); }
            });
            // Short notification-tone beep while TTS initialises.
            try {
                Uri beep = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone rt = RingtoneManager.getRingtone(app, beep);
                if (rt != null) {
                    rt.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    rt.play();
                    Thread.sleep(700);
                    rt.stop();
                }
            } catch (Exception ignored) {}

            ttsReady.await(8, TimeUnit.SECONDS);
            TextToSpeech tts = ttsHolder[0];
            if (tts != null && status[0] == TextToSpeech.SUCCESS) {
                // Indian English is tried first, with generic English used when its voice data is
                // missing or unsupported.
                int lr = tts.setLanguage(new Locale("en", "IN"));
                if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.ENGLISH);
                }
                tts.setSpeechRate(0.95f);
                tts.setAudioAttributes(attrs);
                // Counts one per spoken repeat, so the await below returns once the last repeat
                // finishes or fails.
                final CountDownLatch done = new CountDownLatch(rings);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    // Only the spoken repeats count; the silent gaps report done as well.
                    @Override public void onDone(String utteranceId) {
                        if (utteranceId.startsWith("GALSALOR_JOB_")) done.countDown();
                    }
                    @Override public void onError(String utteranceId) {
                        if (utteranceId.startsWith("GALSALOR_JOB_")) done.countDown();
                    }
                });
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                // Example with 2 rings: repeat 0 flushes the queue, then a 700 ms silent gap, then
                // repeat 1 is queued; the latch reaches zero after both.
                for (int i = 0; i < rings; i++) {
                    String utterance = "GALSALOR_JOB_" + i + "_" + System.currentTimeMillis();
                    // First ring may flush old speech. Later rings queue so that
                    // repeat 2/3 is not interrupted by repeat 1.
                    int mode = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                    tts.speak(text, mode, params, utterance);
                    if (i < rings - 1) {
                        tts.playSilentUtterance(700L, TextToSpeech.QUEUE_ADD, "GALSALOR_GAP_" + i);
                    }
                }
                // A stuck engine ends the wait after 25 s instead of holding the thread.
                done.await(25, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) {
        } finally {
            // The engine is stopped and shut down on the main looper where it was made; this also
            // runs when speech was skipped.
            main.post(() -> {
                try {
                    if (ttsHolder[0] != null) {
                        ttsHolder[0].stop();
                        ttsHolder[0].shutdown();
                    }
                } catch (Exception ignored) {}
            });
            // The null listener matches the null passed to requestAudioFocus.
            try { if (am != null) am.abandonAudioFocus(null); } catch (Exception ignored) {}
            try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        }
    }

    public static void playAsync(Context context, String text) {
        // Lets a caller avoid blocking; the named worker thread does the waiting instead.
        new Thread(() -> playBlocking(context, text), "galsalor-job-alert").start();
    }
}
