/*
 * Builds the launcher screen in code: Vendor ID and API token fields, prefilled from the private
 * "galsalor_partner_session" preferences, and a Save button that writes both back. onCreate first
 * calls GalsalorFirebaseMessagingService.createNotificationChannelsFor, then asks for
 * POST_NOTIFICATIONS on Android 13 and later. Both onCreate and onNewIntent pass their intent to
 * showJob, which appends a job row only when the intent has openJob=true. The row's date picker
 * reports back through JobDateSetListener into onJobDateSet, which writes the chosen date into
 * that row's first child.
 */
package com.galsalor.partner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Launcher screen: the partner's sign-in, which the messaging service reads, and the job that a
 * notification opens.
 */
public class MainActivity extends Activity {

  /**
   * The tests open this same file name as a literal, so renaming it here breaks them.
   */
  private static final String PREFS = "galsalor_partner_session";

  /**
   * Package-visible so the tests can walk its children: the three sign-in views come first, so the
   * first job row is child 3.
   */
  LinearLayout root;
  /**
   * These three views are package-visible so AppStart and MainActivityTest can fill the fields and
   * click Save directly.
   */
  EditText vendorIdField;
  EditText apiTokenField;
  Button saveButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GalsalorFirebaseMessagingService.createNotificationChannelsFor(this);

    // The runtime notification permission exists only from API 33, so older versions skip the
    // request.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    // The Save lambda captures this instance, so a click always writes to the same file the fields
    // were read from.
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    vendorIdField = new EditText(this);
    vendorIdField.setHint("Vendor ID");
    // An empty default leaves the field blank on first launch, so only the hint shows.
    vendorIdField.setText(prefs.getString("vendorId", ""));

    apiTokenField = new EditText(this);
    apiTokenField.setHint("API token");
    apiTokenField.setText(prefs.getString("apiToken", ""));

    saveButton = new Button(this);
    saveButton.setText("Save");
    // Saved under the names GalsalorFirebaseMessagingService reads for the token upload.
    saveButton.setOnClickListener(v -> prefs.edit()
        .putString("vendorId", vendorIdField.getText().toString())
        .putString("apiToken", apiTokenField.getText().toString())
        .apply());

    root.addView(vendorIdField);
    root.addView(apiTokenField);
    root.addView(saveButton);
    setContentView(root);

    // A plain launcher intent has no openJob extra, so a normal start shows only the sign-in form.
    showJob(getIntent());
  }

  /** The notification's CLEAR_TOP | SINGLE_TOP intent reaches the running activity here. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the notification's intent rather than the one
    // that started the activity.
    setIntent(intent);
    // Each new intent appends one more row, and earlier job rows stay on screen.
    showJob(intent);
  }

  private void showJob(Intent intent) {
    // A missing booking_id gives null from getStringExtra, and the row then reads "Job null".
    if (intent == null || !intent.getBooleanExtra("openJob", false)) return;
    String bookingId = intent.getStringExtra("booking_id");

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);

    TextView jobText = new TextView(this);
    jobText.setText("Job " + bookingId);

    Button pickDate = new Button(this);
    pickDate.setText("Pick date");
    pickDate.setOnClickListener(v -> {
      // Today is read at click time, so the dialog always opens on the current date rather than
      // the date the row was built.
      Calendar today = Calendar.getInstance();
      new DatePickerDialog(
          this,
          new JobDateSetListener(this, bookingId, "Job ", " date: ", "yyyy-MM-dd", row),
          today.get(Calendar.YEAR),
          today.get(Calendar.MONTH),
          today.get(Calendar.DAY_OF_MONTH)
      ).show();
    });

    row.addView(jobText);
    row.addView(pickDate);
    root.addView(row);
  }

  /** Shows the picked date (month zero-based) in the job's row. */
  void onJobDateSet(
      String bookingId, String jobLabel, String dateLabel, String datePattern, LinearLayout row,
      int year, int month, int dayOfMonth) {
    Calendar picked = Calendar.getInstance();
    // clear() drops the current time and milliseconds from getInstance, so only the picked year,
    // month and day remain.
    picked.clear();
    picked.set(year, month, dayOfMonth);
    // Locale.US keeps ASCII digits whatever the device locale is; a zero-based month 0 with day 5
    // of 2027 formats as 2027-01-05.
    String date = new SimpleDateFormat(datePattern, Locale.US).format(picked.getTime());
    ((TextView) row.getChildAt(0)).setText(jobLabel + bookingId + dateLabel + date);
  }
}
