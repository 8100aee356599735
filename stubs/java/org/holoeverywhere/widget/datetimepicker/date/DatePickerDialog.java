// Stand-in for HoloEverywhere 2.x org.holoeverywhere.widget.datetimepicker.date.DatePickerDialog: a holo dialog fragment around the framework DatePicker.
package org.holoeverywhere.widget.datetimepicker.date;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.GregorianCalendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DatePickerDialog extends DialogFragment {
    private static final String YEAR = "year", MONTH = "month", DAY = "day", MIN_YEAR = "min_year", MAX_YEAR = "max_year";

    private OnDateSetListener mListener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, monthOfYear);
        args.putInt(DAY, dayOfMonth);
        dialog.setArguments(args);
        dialog.mListener = listener;
        dialog.setYearRange(1900, 2100);
        return dialog;
    }

    /**
     * Stores the years as given, with no range check, so an end year before the start year reaches
     * the DatePicker limits unchanged; the library's setYearRange throws IllegalArgumentException
     * when the end year is not above the start year.
     */
    public void setYearRange(int startYear, int endYear) {
        getArguments().putInt(MIN_YEAR, startYear);
        getArguments().putInt(MAX_YEAR, endYear);
    }

    public void show(Activity activity) {
        show(activity.getSupportFragmentManager(), "DatePickerDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final DatePicker picker = new DatePicker(getActivity());
        picker.setMinDate(new GregorianCalendar(args.getInt(MIN_YEAR), 0, 1).getTimeInMillis());
        picker.setMaxDate(new GregorianCalendar(args.getInt(MAX_YEAR), 11, 31).getTimeInMillis());
        picker.init(args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY), null);
        return new AlertDialog.Builder(getActivity()).setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDateSet(DatePickerDialog.this, picker.getYear(), picker.getMonth(),
                                    picker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
