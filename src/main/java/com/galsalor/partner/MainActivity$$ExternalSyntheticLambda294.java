package com.galsalor.partner;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * Date-picker listener that carries the MainActivity and five captured values.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda294
        implements DatePickerDialog.OnDateSetListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ LinearLayout f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda294(
            MainActivity mainActivity, String value1, String value2, String value3, String value4, LinearLayout layout) {
        this.f$0 = mainActivity;
        this.f$1 = value1;
        this.f$2 = value2;
        this.f$3 = value3;
        this.f$4 = value4;
        this.f$5 = layout;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Passes the captured values first, then the picker, year, month (zero-based) and day, in
        // that order.
        MainActivity.$r8$lambda$fZT2D7_oLMQXfgUkMjtDFJP1W68(
                this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, datePicker, year, month, dayOfMonth);
    }
}
