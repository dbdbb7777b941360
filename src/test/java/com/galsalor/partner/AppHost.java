package com.galsalor.partner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does under Robolectric what FCM and the speech engine do on a device, for the tests and the
 * start: a message reaches onMessageReceived on a worker thread while the main looper runs, and
 * each new TextToSpeech engine reports its init, which Robolectric's shadow does not.
 */
final class AppHost {

  private AppHost() {}

  /** A data-payload message from key, value pairs. */
  static RemoteMessage message(String... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new RemoteMessage(bundle);
  }

  static void deliver(FirebaseMessagingService service, RemoteMessage message) {
    runOnWorker(() -> service.onMessageReceived(message));
  }

  /** Calls onNewToken and waits for the upload thread it starts, which reads the session late. */
  static void newTokenAndWaitForUpload(FirebaseMessagingService service, String fcmToken)
      throws InterruptedException {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    service.onNewToken(fcmToken);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && !(t instanceof HandlerThread)) t.join(20000);
    }
  }

  /** Runs work on a worker thread, the main looper running until it returns. */
  static void runOnWorker(Runnable work) {
    Throwable[] failure = new Throwable[1];
    Thread worker = new Thread(() -> {
      try {
        work.run();
      } catch (Throwable t) {
        failure[0] = t;
      }
    }, "fcm-worker");
    worker.start();
    runMainLooperUntil(() -> !worker.isAlive());
    if (failure[0] != null) throw new AssertionError("worker failed", failure[0]);
  }

  /** Runs the main looper, answering each new speech engine's init, until done (40 s at most). */
  static void runMainLooperUntil(BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 40_000;
    TextToSpeech answered = ShadowTextToSpeech.getLastTextToSpeechInstance();
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (tts != null && tts != answered) {
        answered = tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The texts on an activity's screen, a view's hint in brackets where it has no text. */
  static List<String> screenTexts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collectTexts(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collectTexts(View view, List<String> texts) {
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      texts.add(text.length() > 0 ? text.toString() : "(" + ((TextView) view).getHint() + ")");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
