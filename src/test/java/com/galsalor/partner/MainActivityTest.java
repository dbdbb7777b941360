/*
 * Robolectric tests of MainActivity: what a launch sets up and shows, opening a job at create and
 * through onNewIntent, Save feeding the token upload, and the date picker filling the job row. The
 * notification intents come from pushes delivered to GalsalorFirebaseMessagingService, so those
 * tests cover the service and the activity together.
 */
package com.galsalor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.galsalor.backend.PartnerApiStub;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * Built by hand with the two extras showJob reads, so the date test needs no push.
   */
  private static Intent jobIntent(String bookingId) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("openJob", true).putExtra("booking_id", bookingId);
  }

  /** The intent that the notification posted for this push opens. */
  private Intent notificationIntent(GalsalorFirebaseMessagingService service, String bookingId) {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Cleared so that get(0) below is this push's notification and not an earlier one.
    manager.cancelAll();
    AppHost.deliver(service, AppHost.message("service", "AC Repair", "booking_id", bookingId));
    Notification n = shadowOf(manager).getAllNotifications().get(0);
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  @Test
  public void launchCreatesChannelsAsksForNotificationsAndShowsSignIn() {
    // The default intent has no openJob extra, so no job row should appear.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
    // Nothing grants POST_NOTIFICATIONS in this test, so create is expected to ask for it.
    assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
        .contains(Manifest.permission.POST_NOTIFICATIONS));
    // Empty fields show as their hints in brackets, so "(Vendor ID)" means the field is blank.
    assertEquals(List.of("(Vendor ID)", "(API token)", "Save"),
        AppHost.screenTexts(activity).subList(0, 3));
    assertFalse(AppHost.screenTexts(activity).stream().anyMatch(t -> t.startsWith("Job ")));
  }

  @Test
  public void notificationOpensItsJobAtCreateAndInTheRunningActivity() {
    // Granted here so the push in notificationIntent actually posts a notification to read.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    GalsalorFirebaseMessagingService service =
        Robolectric.setupService(GalsalorFirebaseMessagingService.class);

    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, notificationIntent(service, "B-1")).setup();
    assertTrue(AppHost.screenTexts(controller.get()).contains("Job B-1"));

    // The second intent reaches the already created activity through onNewIntent rather than a new
    // create.
    controller.newIntent(notificationIntent(service, "B-2"));
    assertTrue(AppHost.screenTexts(controller.get()).contains("Job B-2"));
  }

  @Test
  public void saveStoresTheSignInThatTheTokenUploadSends() throws Exception {
    PartnerApiStub backend = new PartnerApiStub();
    System.setProperty("galsalor.api.url", backend.url());
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      activity.vendorIdField.setText("V-3");
      activity.apiTokenField.setText("api-3");
      // Writes the fields to the session preferences that the token upload below reads.
      activity.saveButton.performClick();

      AppHost.newTokenAndWaitForUpload(
          Robolectric.setupService(GalsalorFirebaseMessagingService.class), "fcm-3");
      assertEquals("fcm-3", backend.fcmTokens().get("V-3"));

      // A second activity reads the saved values back, so screenTexts shows text rather than
      // hints.
      MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertEquals(List.of("V-3", "api-3"), AppHost.screenTexts(again).subList(0, 2));
    } finally {
      backend.stop();
      System.clearProperty("galsalor.api.url");
    }
  }

  @Test
  public void pickedDateShowsInTheJobRow() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, jobIntent("B-3")).setup().get();
    // Child 3 is the first job row, after the two fields and the Save button.
    LinearLayout row = (LinearLayout) activity.root.getChildAt(3);
    // Child 1 of the row is the Pick date button.
    row.getChildAt(1).performClick();

    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar today = Calendar.getInstance();
    assertEquals(today.get(Calendar.YEAR), dialog.getDatePicker().getYear());
    assertEquals(today.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
    assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());

    // Month 0 is January, so the row should read 2027-01-05.
    dialog.updateDate(2027, 0, 5);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the callbacks the click posted, which reach onDateSet and then onJobDateSet.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppHost.screenTexts(activity).contains("Job B-3 date: 2027-01-05"));
  }
}
