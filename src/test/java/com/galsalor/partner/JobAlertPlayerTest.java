/*
 * Tests JobAlertPlayer and the spoken part of a job push with Robolectric's TextToSpeech shadow.
 * They cover the words spoken, the locale used, the per-booking claim kept in the session
 * preferences, the ring count and queue modes, and that playBlocking returns only after its last
 * repeat. The shadow never reports engine init, so the tests answer it by hand or through
 * AppHost.runMainLooperUntil.
 */
package com.galsalor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class JobAlertPlayerTest {

  /**
   * Made available only in the first test; the ring-count test runs without it and expects plain
   * English.
   */
  private static final Locale EN_IN = new Locale("en", "IN");

  private Application app;
  private SharedPreferences session;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    session = app.getSharedPreferences("galsalor_partner_session", Context.MODE_PRIVATE);
  }

  private static ShadowTextToSpeech lastEngine() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void jobPushSpeaksTheAlertTwiceInEnglishIndiaOncePerBookingWithoutNotificationPermission() {
    ShadowTextToSpeech.addLanguageAvailability(EN_IN);
    GalsalorFirebaseMessagingService service =
        Robolectric.setupService(GalsalorFirebaseMessagingService.class);

    // Nothing grants notification permission in this class, so this push speaks but posts no
    // notification.
    AppHost.deliver(service, AppHost.message("service", " AC Repair ", "booking_id", "B-5"));
    // The service value is trimmed before it is placed into the spoken sentence.
    String alert = "GALSALOR new job. AC Repair. Please open the GALSALOR Partner app.";
    // Two repeats with no job_alert_rings preference stored.
    assertEquals(List.of(alert, alert), lastEngine().getSpokenTextList());
    assertEquals(EN_IN, lastEngine().getCurrentLanguage());
    assertTrue(lastEngine().isShutdown());
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

    TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The same booking again creates no new engine, so it is not announced a second time.
    AppHost.deliver(service, AppHost.message("service", "AC Repair", "booking_id", "B-5"));
    assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void bookingIsAnnouncedOnceInTenMinutesAndBlankIdsAlways() {
    // " B-1 " is trimmed to the already claimed B-1, while null and blank ids are claimed every
    // time and block nothing.
    assertTrue(JobAlertPlayer.claimAnnouncement(app, "B-1"));
    assertFalse(JobAlertPlayer.claimAnnouncement(app, " B-1 "));
    assertTrue(JobAlertPlayer.claimAnnouncement(app, null));
    assertTrue(JobAlertPlayer.claimAnnouncement(app, "  "));
    assertFalse(JobAlertPlayer.claimAnnouncement(app, "B-1"));

    // Backdating lastSpokenJobAt by 601 000 ms, past the 600 000 ms window, frees B-1 again; B-2
    // is claimed right after because it is a different booking.
    session.edit().putLong("lastSpokenJobAt", System.currentTimeMillis() - 10 * 60 * 1000L - 1000).apply();
    assertTrue(JobAlertPlayer.claimAnnouncement(app, "B-1"));
    assertTrue(JobAlertPlayer.claimAnnouncement(app, "B-2"));
  }

  @Test
  public void ringCountIsClampedFirstFlushedRestQueuedAndEnglishStandsInForEnglishIndia() {
    // A ring count of 0 is raised to one spoken repeat; the single speak call uses QUEUE_FLUSH.
    session.edit().putInt("job_alert_rings", 0).apply();
    AppHost.runOnWorker(() -> JobAlertPlayer.playBlocking(app, "Hello"));
    assertEquals(List.of("Hello"), lastEngine().getSpokenTextList());
    assertEquals(TextToSpeech.QUEUE_FLUSH, lastEngine().getQueueMode());
    assertEquals(Locale.ENGLISH, lastEngine().getCurrentLanguage());

    // 9 is cut to three repeats; getQueueMode gives the last call's mode, so QUEUE_ADD shows that
    // repeats after the first are queued.
    session.edit().putInt("job_alert_rings", 9).apply();
    AppHost.runOnWorker(() -> JobAlertPlayer.playBlocking(app, "Hello"));
    assertEquals(List.of("Hello", "Hello", "Hello"), lastEngine().getSpokenTextList());
    assertEquals(TextToSpeech.QUEUE_ADD, lastEngine().getQueueMode());
  }

  @Test
  public void playBlockingWaitsForTheLastRepeatWhenTheSilentGapReportsDone() throws Exception {
    TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // A plain thread rather than runOnWorker, so the test itself controls init and each looper
    // task.
    Thread player = new Thread(() -> JobAlertPlayer.playBlocking(app, "Hello"));
    player.start();
    // Idles the looper until the player has built its engine; the player needs the main looper to
    // do so.
    while (ShadowTextToSpeech.getLastTextToSpeechInstance() == before && player.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    // Answered by hand, since the shadow never calls onInit itself.
    lastEngine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    while (lastEngine().getSpokenTextList().size() < 2 && player.isAlive()) Thread.sleep(5);

    // A real engine reports the gap done too; the shadow reports only each repeat, its start and
    // its done as separate tasks. Three tasks run start 0, start 1 and done 0.
    lastEngine().getUtteranceProgressListener().onDone("GALSALOR_GAP_0");
    for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    // After one second the player is still alive, so finishing repeat 0 and its gap does not
    // release it.
    player.join(1000);
    assertTrue(player.isAlive());

    // Running the remaining tasks delivers the last repeat's done, which lets playBlocking return
    // and shut the engine down.
    AppHost.runMainLooperUntil(() -> !player.isAlive());
    assertTrue(lastEngine().isShutdown());
  }

  @Test
  public void playAsyncSpeaksOnItsOwnThread() {
    TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Returns without blocking; the loop below runs the looper until a new engine exists and has
    // been shut down.
    JobAlertPlayer.playAsync(app, "Hello");
    AppHost.runMainLooperUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before
        && lastEngine().isShutdown());
    assertEquals(List.of("Hello", "Hello"), lastEngine().getSpokenTextList());
  }
}
