/*
 * Robolectric tests of GalsalorFirebaseMessagingService against a PartnerApiStub server. They
 * cover token storage and upload, one notification per booking, the channel and text chosen for a
 * push, and the channels a push sets up. setUp gives each test a fresh server and points
 * galsalor.api.url at it, and tearDown removes both. The notification permission is granted there
 * so that posts reach the shade. Pushes go through AppHost.deliver, which calls onMessageReceived
 * on a worker thread while the main looper runs.
 */
package com.galsalor.partner;

import static com.galsalor.partner.GalsalorFirebaseMessagingService.CHANNEL_JOB_ARRIVED;
import static com.galsalor.partner.GalsalorFirebaseMessagingService.CHANNEL_JOB_SENT;
import static com.galsalor.partner.GalsalorFirebaseMessagingService.CHANNEL_NEW_JOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galsalor.backend.PartnerApiStub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalsalorFirebaseMessagingServiceTest {

  private Application app;
  private NotificationManager manager;
  private GalsalorFirebaseMessagingService service;
  private PartnerApiStub backend;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    manager = app.getSystemService(NotificationManager.class);
    // JobAlertPlayerTest shows a push posting nothing without this grant, so every notification
    // assertion here depends on it.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.setupService(GalsalorFirebaseMessagingService.class);
    backend = new PartnerApiStub();
    System.setProperty("galsalor.api.url", backend.url());
  }

  @After
  public void tearDown() {
    backend.stop();
    // Clearing the property keeps later tests from pointing at a server that is already stopped.
    System.clearProperty("galsalor.api.url");
  }

  private SharedPreferences session() {
    return app.getSharedPreferences("galsalor_partner_session", Context.MODE_PRIVATE);
  }

  private void signIn(String vendorId, String apiToken) {
    // Same keys as MainActivity's Save button, so this stands for a sign-in made on screen.
    session().edit().putString("vendorId", vendorId).putString("apiToken", apiToken).apply();
  }

  /** Clears the shade, delivers the message and returns the one notification it posted. */
  private Notification post(String... keysAndValues) {
    // The shade is cleared first, so the count of one covers only this push and fails if it posted
    // none or several.
    manager.cancelAll();
    AppHost.deliver(service, AppHost.message(keysAndValues));
    List<Notification> all = shadowOf(manager).getAllNotifications();
    assertEquals(1, all.size());
    return all.get(0);
  }

  private static String title(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void newTokenOfSignedInPartnerReachesBackendAndStaysStored() throws Exception {
    signIn("V-7", "api-7");
    AppHost.newTokenAndWaitForUpload(service, "fcm-7");
    // Map.of equality also proves that no other vendor was recorded.
    assertEquals(Map.of("V-7", "fcm-7"), backend.fcmTokens());
    assertEquals("fcm-7", session().getString("fcm_token", null));
  }

  @Test
  public void newTokenWithoutVendorIdOrApiTokenIsStoredButNotSent() throws Exception {
    // An empty vendor id, then an empty API token: each case still stores the token locally.
    signIn("", "api-7");
    AppHost.newTokenAndWaitForUpload(service, "fcm-a");
    assertEquals("fcm-a", session().getString("fcm_token", null));
    signIn("V-7", "");
    AppHost.newTokenAndWaitForUpload(service, "fcm-b");
    assertEquals("fcm-b", session().getString("fcm_token", null));

    // A signed-in upload after them is the only request the backend sees.
    signIn("V-7", "api-7");
    AppHost.newTokenAndWaitForUpload(service, "fcm-c");
    assertEquals(Map.of("V-7", "fcm-c"), backend.fcmTokens());
    // The backend counts refused requests too, so a count of one proves the two earlier tokens
    // were never sent, not sent and rejected.
    assertEquals(1, backend.requests());
  }

  @Test
  public void jobPushPostsOneNotificationPerBookingThatOpensTheJob() {
    // The second push for the same booking replaces the first: " B-101 " and "B-101" count as one
    // booking, and its text uses the trimmed id and the later service.
    AppHost.deliver(service, AppHost.message("service", " AC Repair ", "booking_id", " B-101 "));
    AppHost.deliver(service, AppHost.message("service", "Plumbing", "booking_id", "B-101"));

    List<Notification> all = shadowOf(manager).getAllNotifications();
    assertEquals(1, all.size());
    Notification n = all.get(0);
    assertEquals(CHANNEL_NEW_JOB, n.getChannelId());
    assertEquals("GALSALOR New Job Assigned", title(n));
    assertEquals("New Plumbing job B-101 has been assigned to you.", text(n));
    // getSavedIntent reads the intent wrapped in the PendingIntent, which is what a tap would
    // start.
    Intent opened = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra("openJob", false));
    assertEquals("B-101", opened.getStringExtra("booking_id"));
  }

  @Test
  public void pushesWithoutBookingIdEachGetTheirOwnNotification() {
    // Without a booking id, nothing ties two pushes together, so each push adds its own
    // notification.
    AppHost.deliver(service, AppHost.message("title", "First"));
    AppHost.deliver(service, AppHost.message("title", "Second"));
    assertEquals(2, shadowOf(manager).getAllNotifications().size());
  }

  @Test
  public void jobTypesUseTheNewJobChannelAndOthersTheirWords() {
    // job_update and new_job go to the new-job channel whatever the title says. For info, "SENT"
    // in any case picks the sent channel even when the body also says arrived. "aaya" picks the
    // arrived channel, and no keyword falls back to the new-job channel.
    assertEquals(CHANNEL_NEW_JOB, post("type", "job_update", "title", "Parts sent", "booking_id", "B-1").getChannelId());
    assertEquals(CHANNEL_NEW_JOB, post("type", "new_job", "title", "Parts sent", "booking_id", "B-1").getChannelId());
    assertEquals(CHANNEL_JOB_SENT, post("type", "info", "title", "Parts SENT", "body", "and arrived", "booking_id", "B-1").getChannelId());
    assertEquals(CHANNEL_JOB_ARRIVED, post("type", "info", "body", "Technician aaya", "booking_id", "B-1").getChannelId());
    assertEquals(CHANNEL_NEW_JOB, post("type", "info", "title", "Hello", "booking_id", "B-1").getChannelId());
  }

  @Test
  public void dataTitleAndBodyWinAndTheBodyIsRewrittenOnlyWithServiceAndBookingId() {
    // gcm.n.* keys form the notification payload: the data title wins over it, while the
    // notification body is used when no data body exists. Without a service, the body is not
    // rewritten.
    Notification n = post("gcm.n.e", "1", "gcm.n.title", "N title", "gcm.n.body", "N body",
        "title", "D title", "booking_id", "B-1");
    assertEquals("D title", title(n));
    assertEquals("N body", text(n));

    // A blank service prevents the rewrite and leaves the default title; a blank booking id,
    // checked next, does the same.
    n = post("body", "D body", "service", "  ", "booking_id", "B-1");
    assertEquals("GALSALOR New Job Assigned", title(n));
    assertEquals("D body", text(n));
    assertEquals("D body", text(post("body", "D body", "service", "Cleaning", "booking_id", " ")));
    // With both service and booking id present, the rewritten text replaces even an explicit data
    // body.
    assertEquals("New Cleaning job B-1 has been assigned to you.",
        text(post("title", "D title", "body", "D body", "service", "Cleaning", "booking_id", "B-1")));
  }

  @Test
  public void pushCreatesTheFourChannelsAndDeletesTheEarlierToneChannel() {
    // A leftover tone channel from before; a single push is expected to delete it.
    manager.createNotificationChannel(
        new NotificationChannel("galsalor_job_tone_1", "tone 1", NotificationManager.IMPORTANCE_HIGH));
    AppHost.deliver(service, AppHost.message("booking_id", "B-1"));

    Set<String> ids = manager.getNotificationChannels().stream()
        .map(NotificationChannel::getId).collect(Collectors.toSet());
    // Exactly four channels remain: the general jobs channel plus the three job channels.
    assertEquals(Set.of("galsalor_partner_jobs", CHANNEL_NEW_JOB, CHANNEL_JOB_SENT, CHANNEL_JOB_ARRIVED), ids);
    // The new-job channel has no sound, while the sent and arrived channels each carry one.
    assertNull(manager.getNotificationChannel(CHANNEL_NEW_JOB).getSound());
    assertNotNull(manager.getNotificationChannel(CHANNEL_JOB_SENT).getSound());
    assertNotNull(manager.getNotificationChannel(CHANNEL_JOB_ARRIVED).getSound());
  }
}
