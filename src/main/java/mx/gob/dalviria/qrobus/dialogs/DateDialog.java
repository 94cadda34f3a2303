/*
 * Shows a date picker that opens on today's date. When the user confirms, it builds a Date from
 * the chosen year, month and day, passes it to OnDateSet, and keeps it for getDate.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private OnDateSet onDateSet;
    private Date date;

    public interface OnDateSet {
        void onDateSet(Date date);
    }

    public DateDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, as DatePickerDialog expects, so no adjustment is needed
        // here or in onDateSet.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Starting from the current time keeps the time of day: picking a day at 14:30 gives that
        // day at 14:30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date = c.getTime();
        onDateSet.onDateSet(date);
    }

    public void setOnDateSet(OnDateSet onDateSet) {
        this.onDateSet = onDateSet;
    }

    /**
     * Null until the user has confirmed a date.
     */
    public Date getDate() {
        return date;
    }
}
