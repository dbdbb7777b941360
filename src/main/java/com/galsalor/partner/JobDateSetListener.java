package com.galsalor.partner;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * Date-picker listener that carries the MainActivity and the job row's booking id, labels, date
 * pattern and row.
 */
public final class JobDateSetListener
        implements DatePickerDialog.OnDateSetListener {
    private final MainActivity mainActivity;
    private final String bookingId;
    private final String jobLabel;
    private final String dateLabel;
    private final String datePattern;
    private final LinearLayout row;

    public JobDateSetListener(
            MainActivity mainActivity, String bookingId, String jobLabel, String dateLabel, String datePattern, LinearLayout row) {
        this.mainActivity = mainActivity;
        this.bookingId = bookingId;
        this.jobLabel = jobLabel;
        this.dateLabel = dateLabel;
        this.datePattern = datePattern;
        this.row = row;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Passes the carried values first, then the year, month (zero-based) and day, in that
        // order.
        this.mainActivity.onJobDateSet(
                this.bookingId, this.jobLabel, this.dateLabel, this.datePattern, this.row, year, month, dayOfMonth);
    }
}
