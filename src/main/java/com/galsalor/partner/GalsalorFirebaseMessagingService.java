/*
 * Receives Firebase Cloud Messaging events for the partner app. A new token is saved to the
 * session preferences. It is also posted to the backend on a background thread, but only when a
 * vendor id and API token are stored there. An incoming message becomes a title and body, with
 * data fields overriding the notification block. It is routed to one of the channels built by
 * createNotificationChannelsFor and posted as a tappable notification that opens MainActivity with
 * the booking id. If JobAlertPlayer grants the announcement, the text is then spoken while the
 * receiving thread blocks.
 */
package com.galsalor.partner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class GalsalorFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Offset added to a 16-bit booking hash for both the PendingIntent request code and the
   * notification id, so those values fall between 8100 and 73635.
   */
  private static final int NOTIFICATION_ID_BASE = 8100;

    public static final String CHANNEL_NEW_JOB = "galsalor_job_voice_1";
    public static final String CHANNEL_JOB_SENT = "galsalor_job_tone_2";
    public static final String CHANNEL_JOB_ARRIVED = "galsalor_job_tone_3";
    /**
     * Still created with the newer channels, but onMessageReceived never routes a message to it.
     */
    private static final String OLD_CHANNEL_ID = "galsalor_partner_jobs";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    // The token is saved before the network call, so it stays stored even when registration is
    // skipped or fails.
    getSharedPreferences("galsalor_partner_session", MODE_PRIVATE)
        .edit()
        .putString("fcm_token", token)
        .apply();

    registerTokenWithBackend(token);
  }

  /**
   * Network I/O runs on a new thread because it is not allowed on the main thread. Every failure
   * is swallowed, so a lost registration leaves only the locally stored token.
   */
  private void registerTokenWithBackend(String token) {
    new Thread(() -> {
      try {
        String vendorId = getSharedPreferences("galsalor_partner_session", MODE_PRIVATE)
            .getString("vendorId", "");

        String apiToken = getSharedPreferences("galsalor_partner_session", MODE_PRIVATE)
            .getString("apiToken", "");

        // Without a stored vendor id and API token there is nothing to bind the token to, so
        // nothing is sent.
        if (vendorId == null || vendorId.isEmpty() || apiToken == null || apiToken.isEmpty()) {
          return;
        }

        String postData =
            "action=" + URLEncoder.encode("register_fcm_token", "UTF-8") +
            "&vendor_id=" + URLEncoder.encode(vendorId, "UTF-8") +
            "&token=" + URLEncoder.encode(apiToken, "UTF-8") +
            "&fcm_token=" + URLEncoder.encode(token, "UTF-8");

        // A JVM system property can replace the endpoint; otherwise the built-in URL is used.
        URL url = new URL(System.getProperty("galsalor.api.url", "https://api.example/galsalor_backend/partner_api.php"));

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("POST");

        conn.setDoOutput(true);

        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        conn.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded; charset=UTF-8"
        );

        // The API token is sent both as the form field token and as this header.
        conn.setRequestProperty("X-GALSALOR-TOKEN", apiToken);

        try (OutputStream os = conn.getOutputStream()) {
          os.write(postData.getBytes(StandardCharsets.UTF_8));
        }

        // Reading the status code makes the request complete; the code and the body are both
        // ignored.
        conn.getResponseCode();

        conn.disconnect();

      } catch (Exception ignored) {
      }
    }).start();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

        String title = "GALSALOR New Job Assigned";
    String body = "You have a new job assigned.";

    // Precedence runs from the defaults, to the notification block, to the data fields title and
    // body. Last comes the service/booking rewrite below, which wins only when both fields are
    // non-blank.
    if (remoteMessage.getNotification() != null) {
      if (remoteMessage.getNotification().getTitle() != null) {
        title = remoteMessage.getNotification().getTitle();
      }

      if (remoteMessage.getNotification().getBody() != null) {
        body = remoteMessage.getNotification().getBody();
      }
    }

    if (remoteMessage.getData().containsKey("title")) {
      title = remoteMessage.getData().get("title");
    }

    if (remoteMessage.getData().containsKey("body")) {
      body = remoteMessage.getData().get("body");
    }

    // Rewrite the visible notification text locally from the service and
    // booking id in the data payload.
    String service = remoteMessage.getData().get("service");
    if (service != null && !service.trim().isEmpty()) {
      String serviceText = service.trim();
      String bookingIdForPopup = remoteMessage.getData().get("booking_id");
      if (bookingIdForPopup != null && !bookingIdForPopup.trim().isEmpty()) {
        // Example: service " Plumbing " with booking_id "B12" gives "New Plumbing job B12 has been
        // assigned to you."
        body = "New " + serviceText + " job " + bookingIdForPopup.trim() + " has been assigned to you.";
      }
    }

    // On Android 8+ a channel must exist before notify, so the channels are rebuilt on every
    // message. Recreating an existing id does not change its sound or vibration.
    createNotificationChannels();
    // Job payloads (or no type) use the new-job channel; others pick a channel by text.
    String messageType = remoteMessage.getData().get("type");
    // new_job needs its own check because it does not start with "job". Any other type, such as
    // "payment", falls through to keyword routing.
    boolean isJobPayload = messageType == null || messageType.startsWith("job") || messageType.equals("new_job");
    String channelId = isJobPayload ? CHANNEL_NEW_JOB : chooseChannel(title, body);

    Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openJob", true);
    String bookingId = remoteMessage.getData().get("booking_id");
    if (bookingId != null) intent.putExtra("booking_id", bookingId.trim());
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    );

    // The request code comes from the booking id, so each booking gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT then replaces extras only for that booking. Example: a hash of 0x12345
    // masks to 0x2345 (9029), giving 17129.
    int requestCode = ((bookingId == null ? String.valueOf(System.currentTimeMillis()) : bookingId.trim()).hashCode() & 0xFFFF) + NOTIFICATION_ID_BASE;

    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder;

    // Before Android 8 there are no channels, so the priority and vibration set on the builder
    // decide the alert. From 8 on, the channel's own settings do.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(this, channelId);
    } else {
      builder = new Notification.Builder(this);
    }

    builder.setSmallIcon(R.drawable.galsalor_logo)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setPriority(Notification.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setVibrate(new long[]{0, 500, 250, 500});

    NotificationManager manager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // On Android 13+ without POST_NOTIFICATIONS nothing is posted, but the voice alert below still
    // runs.
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
      // Stable booking-specific id so the same job does not stack duplicate notifications.
      // Without a booking id, the time is masked to a non-negative id, so each such message gets
      // its own notification.
      int notifyId = (bookingId != null && !bookingId.trim().isEmpty()) ? (NOTIFICATION_ID_BASE + (bookingId.trim().hashCode() & 0xFFFF)) : (int) (System.currentTimeMillis() & 0x7FFFFFFF);
      manager.notify(notifyId, builder.build());
    }

    // The duplicate check comes after posting. A repeated push still refreshes the same
    // notification, but it is not spoken again within JobAlertPlayer's window.
    if (!JobAlertPlayer.claimAnnouncement(this, bookingId)) return;
    String spokenText = (service != null && !service.trim().isEmpty()) ? ("GALSALOR new job. " + service.trim() + ". Please open the GALSALOR Partner app.") : "GALSALOR new job. Please open the GALSALOR Partner app.";
    // Non-job payloads speak their own title and body instead of the fixed job sentence.
    if (!isJobPayload) spokenText = "GALSALOR. " + title + ". " + body;
    // Blocks this thread until the beep and speech finish or time out.
    JobAlertPlayer.playBlocking(this, spokenText);
  }

  /**
   * Routes by keywords in the lower-cased title plus body. Sent-style words are tested first, so
   * "Job dispatched, driver arrived" goes to CHANNEL_JOB_SENT. Locale.US keeps lower-casing
   * independent of the device language.
   */
  private String chooseChannel(String title, String body) {
    String text = ((title == null ? "" : title) + " " + (body == null ? "" : body)).toLowerCase(Locale.US);
    if (text.contains("bheja") || text.contains("sent") || text.contains("dispatched")) return CHANNEL_JOB_SENT;
    if (text.contains("aaya") || text.contains("arrived") || text.contains("incoming")) return CHANNEL_JOB_ARRIVED;
    return CHANNEL_NEW_JOB;
  }

  /**
   * Builds four channels on Android 8+ and deletes a retired tone channel. It does nothing on
   * older versions or when the manager is null.
   */
  public static void createNotificationChannelsFor(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) return;

      AudioAttributes jobAudio = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();

      NotificationChannel oldChannel = new NotificationChannel(
              OLD_CHANNEL_ID,
              "GALSALOR Job Notifications \u2014 New Job",
              NotificationManager.IMPORTANCE_HIGH
      );
      oldChannel.setDescription("FCM compatibility channel for backend assigned-job notifications");
      oldChannel.enableVibration(true);
      oldChannel.setVibrationPattern(new long[]{0, 500, 250, 500});
      oldChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      oldChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), jobAudio);

      // The new-job channel is silent; JobAlertPlayer plays the tone and the voice.
      NotificationChannel newJob = new NotificationChannel(
              CHANNEL_NEW_JOB,
              "GALSALOR New Job (voice)",
              NotificationManager.IMPORTANCE_HIGH
      );
      newJob.setDescription("New job: the app speaks \"GALSALOR new job\" itself, so this notification is silent");
      newJob.enableVibration(true);
      newJob.setVibrationPattern(new long[]{0, 400, 200, 400});
      newJob.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      newJob.setSound(null, null);

      // Remove the earlier tone channel.
      try { manager.deleteNotificationChannel("galsalor_job_tone_1"); } catch (Exception ignored) {}

      NotificationChannel sent = new NotificationChannel(
              CHANNEL_JOB_SENT,
              "GALSALOR Job Tone 2 \u2014 Job Sent",
              NotificationManager.IMPORTANCE_HIGH
      );
      sent.setDescription("Job sent notification and voice alert");
      sent.enableVibration(true);
      sent.setVibrationPattern(new long[]{0, 300, 200, 300, 200, 300});
      sent.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      // This channel takes the default ringtone URI, while the other sounding channels take the
      // notification URI.
      sent.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), jobAudio);

      NotificationChannel arrived = new NotificationChannel(
              CHANNEL_JOB_ARRIVED,
              "GALSALOR Job Tone 3 \u2014 Job Arrived",
              NotificationManager.IMPORTANCE_HIGH
      );
      arrived.setDescription("Job arrived notification and voice alert");
      arrived.enableVibration(true);
      arrived.setVibrationPattern(new long[]{0, 700, 300, 700});
      arrived.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      arrived.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), jobAudio);

      // Creating an id that already exists only updates its name and description; the sound and
      // vibration set above take effect only on first creation.
      manager.createNotificationChannel(oldChannel);
      manager.createNotificationChannel(newJob);
      manager.createNotificationChannel(sent);
      manager.createNotificationChannel(arrived);
    }
  }

  private void createNotificationChannels() {
    createNotificationChannelsFor(this);
  }

  /**
   * Rings the notification sound 1 to 3 times, default 3. Example with 3 rings: it plays at 0,
   * 1000 and 2000 ms, stops each 650 ms later, and ends with a last stop at 3800 ms.
   */
  private void playJobAlertRings() {
    SharedPreferences prefs = getSharedPreferences("galsalor_partner_session", MODE_PRIVATE);
    int rings = prefs.getInt("job_alert_rings", 3);
    if (rings < 1) rings = 1;
    if (rings > 3) rings = 3;

    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
    if (ringtone == null) return;

    // Playback and stops are scheduled on the main looper, so the caller never waits for them.
    Handler handler = new Handler(getMainLooper());
    for (int i = 0; i < rings; i++) {
      final int ringNo = i;
      handler.postDelayed(() -> {
        try { ringtone.play(); } catch (Exception ignored) {}
        handler.postDelayed(() -> {
          try { if (ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
        }, 650);
      }, ringNo * 1000L);
    }
    // The last stop falls at rings*1000+800 ms and halts the ringtone if it is still playing.
    handler.postDelayed(() -> {
      try { if (ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
    }, (rings * 1000L) + 800);
  }

  private void speakNewJobAlert(String title, String body) {
    // A one-element array lets the init callback reach the instance being built, since the
    // callback is created before the assignment finishes.
    final TextToSpeech[] holder = new TextToSpeech[1];
    holder[0] = new TextToSpeech(getApplicationContext(), status -> {
      if (status == TextToSpeech.SUCCESS && holder[0] != null) {
        holder[0].setLanguage(Locale.ENGLISH);
        holder[0].setSpeechRate(0.90f);
        holder[0].speak("GALSALOR. " + title + ". " + body, TextToSpeech.QUEUE_FLUSH, null, "GALSALOR_NEW_JOB");
      }
    });
  }
}
