/*
 * Runs the whole app once under Robolectric, driven by system properties. It serves the backend
 * from PartnerApiStub and points galsalor.api.url at it, then launches MainActivity with a
 * launcher intent. If asked, it saves a sign-in, hands the service an FCM token and delivers each
 * push, printing the notification and speech each one produced. It ends by tapping the newest
 * notification and printing the screen. The sign-in is saved before the token is handed over, so
 * the upload finds vendor id and API token already stored.
 */
package com.galsalor.partner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.galsalor.backend.PartnerApiStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app in Robolectric, its host here, as the launcher and FCM would: run by the README's
 * start command with -Dtest=AppStart and -Dvendor=, -Dtoken=, -Dfcm=, -Dpush= (data pairs
 * key=value, ';' between pairs, '|' between messages). The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    PartnerApiStub backend = new PartnerApiStub();
    // MainActivityTest shows a token upload reaching this server once the property holds its URL,
    // so it is set before any token is handed over.
    System.setProperty("galsalor.api.url", backend.url());
    System.out.println("partner backend stand-in: " + backend.url());

    Application app = RuntimeEnvironment.getApplication();
    // setup() runs create, start and resume; the launcher intent has no openJob extra, so no job
    // row is added yet.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity.class.getName())).setup();
    MainActivity activity = controller.get();
    // Granted only after create, so the activity still makes its permission request; the grant
    // lets later pushes post notifications.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

    String vendor = System.getProperty("vendor", "");
    String token = System.getProperty("token", "");
    // Either property alone triggers a save, and the missing one is then saved as an empty string.
    if (!vendor.isEmpty() || !token.isEmpty()) {
      activity.vendorIdField.setText(vendor);
      activity.apiTokenField.setText(token);
      activity.saveButton.performClick();
      System.out.println("signed in: vendor id '" + vendor + "'");
    }

    GalsalorFirebaseMessagingService service =
        Robolectric.setupService(GalsalorFirebaseMessagingService.class);
    String fcm = System.getProperty("fcm", "");
    // Blocks until the upload thread ends, so the backend map printed below already includes this
    // token.
    if (!fcm.isEmpty()) AppHost.newTokenAndWaitForUpload(service, fcm);

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification newest = null;
    String push = System.getProperty("push", "");
    int n = 0;
    // For example -Dpush="service=AC Repair;booking_id=B-1|title=Hi" gives two messages, the first
    // with the pairs service/AC Repair and booking_id/B-1. The isEmpty guard matters because
    // "".split would give one empty message.
    for (String text : push.isEmpty() ? new String[0] : push.split("\\|")) {
      List<String> pairs = new ArrayList<>();
      for (String pair : text.split(";")) {
        int eq = pair.indexOf('=');
        // A pair without '=' or with '=' first is dropped; keys are trimmed, values kept as typed.
        if (eq > 0) {
          pairs.add(pair.substring(0, eq).trim());
          pairs.add(pair.substring(eq + 1));
        }
      }
      // Snapshot of the current shade, so a notification not in it afterwards counts as posted by
      // this push.
      List<Notification> before = new ArrayList<>();
      for (StatusBarNotification sbn : manager.getActiveNotifications()) before.add(sbn.getNotification());
      // If the push creates no new engine, the comparison below reports nothing spoken, even if an
      // earlier engine spoke.
      TextToSpeech ttsBefore = ShadowTextToSpeech.getLastTextToSpeechInstance();

      AppHost.deliver(service, AppHost.message(pairs.toArray(new String[0])));

      n++;
      StatusBarNotification posted = null;
      for (StatusBarNotification sbn : manager.getActiveNotifications()) {
        // If several notifications are new, the last one in the list is reported.
        if (!before.contains(sbn.getNotification())) posted = sbn;
      }
      if (posted == null) {
        System.out.println("push " + n + ": no notification posted");
      } else {
        newest = posted.getNotification();
        System.out.println("push " + n + ": notification id=" + posted.getId()
            + " channel=" + newest.getChannelId()
            + " title='" + newest.extras.getCharSequence(Notification.EXTRA_TITLE)
            + "' text='" + newest.extras.getCharSequence(Notification.EXTRA_TEXT) + "'");
      }
      TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
      List<String> spoken = tts == ttsBefore ? List.of() : shadowOf(tts).getSpokenTextList();
      System.out.println("push " + n + ": " + (spoken.isEmpty() ? "nothing spoken"
          : "spoken " + spoken.size() + "x: '" + spoken.get(0) + "'"));
    }

    // The map is keyed by vendor id, with the FCM token as value.
    System.out.println("backend recorded (vendor id=fcm token): " + backend.fcmTokens());
    System.out.println("fcm_token stored: " + app.getSharedPreferences("galsalor_partner_session",
        Context.MODE_PRIVATE).getString("fcm_token", null));

    if (newest != null) {
      // send() fires the notification's PendingIntent; Robolectric records the started intent, and
      // newIntent hands it to the running activity through onNewIntent, which adds the job row.
      newest.contentIntent.send();
      controller.newIntent(shadowOf(app).getNextStartedActivity());
      System.out.println("tapped the newest notification");
    }
    System.out.println("MainActivity shows: " + AppHost.screenTexts(activity));
    // Stops the server so its port is released when the run ends.
    backend.stop();
  }
}
