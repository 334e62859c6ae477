/*
 * Shows a date and time choice in an AlertDialog built from the caller's layout. The full form has
 * day, month, year, hour and minute pickers plus an AM/PM toggle; the short form has month and
 * year only. The constructor copies the starting values into a private calendar, which seeds the
 * pickers and, in the full dialog, follows month and year so the day picker's maximum fits the
 * month. Each change in the full dialog rebuilds a calendar from the pickers through buildCalendar
 * and shows it as text. One of the create methods must run before show or any getter.
 */
package com.tornelix.gw.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornelix.driverprovider.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog {

    private Context context = null;

    private View view = null;

    private AlertDialog.Builder builder = null;

    private AlertDialog dialog = null;

    /**
     * These views are looked up only inside the create methods, and createMonthYearDialog assigns
     * just monthPicker and yearPicker, so getDay, getHour, getMinute and getAmPm need
     * createDialog.
     */
    private NumberPicker dayPicker = null;
    private NumberPicker monthPicker = null;
    private NumberPicker yearPicker = null;
    private NumberPicker hourPicker = null;
    /**
     * Its tag holds Calendar.AM or Calendar.PM and is what getAmPm returns; its text only mirrors
     * the tag.
     */
    private Button ampmButton = null;
    private NumberPicker minutePicker = null;

    private Button doneButton;

	private TextView dateText;

    /**
     * This calendar seeds the pickers' starting values and, in the full dialog, follows month and
     * year to size the day picker; callers read the chosen values from the pickers instead.
     */
    private GregorianCalendar calendar = null; //House the selected date time.

    /**
     * The fields are copied one by one, so they are read in initCalendar's own time zone and
     * placed into a calendar in the default zone.
     */
    public DateTimePickerDialog(Context context, GregorianCalendar initCalendar) {
        this.context = context;

        calendar = new GregorianCalendar(); //House the selected date time.
        //copy the individual date/time values from the incoming calendar
        calendar.set(Calendar.DAY_OF_MONTH, initCalendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.MONTH, initCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.YEAR, initCalendar.get(Calendar.YEAR));
        // HOUR runs from 0 to 11 within the half day and AM_PM picks the half, so HOUR 3 with PM
        // means 15:00.
        calendar.set(Calendar.HOUR, initCalendar.get(Calendar.HOUR));
        calendar.set(Calendar.MINUTE, initCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.AM_PM, initCalendar.get(Calendar.AM_PM));
    }

    //Update the date/time text.
    private void updateDateText(){
        // This local calendar shadows the field and is built only from the current picker values.
        GregorianCalendar calendar = buildCalendar(getYear(),
                  getMonth(), getDay(), getHour(), getMinute(), getAmPm()); //returns the current date/time calendar

        // The pattern gives the full weekday name, short month name, two-digit day, four-digit
        // year, 12-hour clock, minutes and AM/PM marker, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd, yyyy hh:mm a");

        setDateText(sdf.format(calendar.getTime()));
    }

    /**
     * Expects month 1 to 12 and hour 1 to 12, as the pickers give them, plus Calendar.AM or
     * Calendar.PM, and returns a calendar at that minute.
     */
    public GregorianCalendar buildCalendar(int year, int month, int day, int hour, int minute, int amPm){
        GregorianCalendar result = new GregorianCalendar();
        // Clearing first leaves seconds and milliseconds at zero instead of taking them from the
        // current time.
        result.clear();
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, month -1);
        result.set(Calendar.DAY_OF_MONTH, day);

        // Converts the 12-hour value: 3 PM becomes 15 and 12 PM stays 12, while 12 AM becomes 0
        // and other AM hours are unchanged.
        if(amPm == Calendar.PM){
            if(hour != 12){
                hour += 12;
            }
        }else//AM
        {
            if(hour == 12)
                hour = 0;
        }
        result.set(Calendar.HOUR_OF_DAY,hour);
        result.set(Calendar.MINUTE, minute);

        return result;
    }

    public void show(){
        dialog.show();
    }

    /**
     * layoutId must contain every view id looked up below, and the listener is called only by the
     * Done button, always with BUTTON_POSITIVE.
     */
    public void createDialog(int layoutId, DialogInterface.OnClickListener onClickListener){
        this.view = LayoutInflater.from(context).inflate(layoutId, null);

        builder = new AlertDialog.Builder(context);

        builder.setView(view);

        dialog = builder.create();

        //Initialize the UI on the [view].
        final int INIT_DAY = calendar.get(Calendar.DAY_OF_MONTH);
        final int INIT_MONTH = calendar.get(Calendar.MONTH);
        final int INIT_YEAR = calendar.get(Calendar.YEAR);
        // This is the number of days in the calendar's current month, for example 29 for a
        // leap-year February, and it bounds the day picker.
        final int DAYS_LIMIT = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The year range runs from the current clock year to 20 years later, independent of the
        // starting calendar.
        final int LAST_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 20;
        final int FIRST_YEAR = Calendar.getInstance().get(Calendar.YEAR);
        // Twelve o'clock comes back as 0 here, and the hour picker shows it as 12.
        final int INIT_HOUR = calendar.get(Calendar.HOUR); //12 hour format.
        final int INIT_MINUTE = calendar.get(Calendar.MINUTE);
        
        dateText = (TextView) view.findViewById(R.id.tvDatePickerText);
        
        dayPicker = (NumberPicker) view.findViewById(R.id.day);
        dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        dayPicker.setSpeed(100);
        dayPicker.setRange(1, DAYS_LIMIT);
        dayPicker.setCurrent(INIT_DAY);
        dayPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				updateDateText();
			}
        });

        monthPicker = (NumberPicker) view.findViewById(R.id.month);
        monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        DateFormatSymbols symbols = new DateFormatSymbols();
        // The values stay 1 to 12 while the labels are the locale's short month names, so getMonth
        // returns the number.
        monthPicker.setRange(1, 12, symbols.getShortMonths());
        monthPicker.setSpeed(200);
        monthPicker.setCurrent(INIT_MONTH + 1);
        monthPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		calendar.set(Calendar.DAY_OF_MONTH, 1); //keep the day valid so the month does not roll over.
        		// newVal is 1 to 12, and subtracting one gives Calendar's 0-based month.
        		calendar.set(Calendar.MONTH, newVal - 1);

                int oldDay = dayPicker.getCurrent(); //get the current day value.
                // Resizes the day picker to the new month and clamps the chosen day: day 31 moved
                // to a 30-day month becomes 30, while day 15 is kept.
                dayPicker.setRange(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));//reset the maximum value of the days picker.
                int day = (oldDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : oldDay;
                dayPicker.setCurrent(day);//reset the current value of the days picker.

                updateDateText();
			}
        });

        yearPicker = (NumberPicker) view.findViewById(R.id.year);
        yearPicker.setSpeed(100);
        yearPicker.setRange(FIRST_YEAR, LAST_YEAR);
        yearPicker.setCurrent(INIT_YEAR);
        yearPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		calendar.set(Calendar.DAY_OF_MONTH, 1); //keep the day valid so the month does not roll over.
        		// The same resize and clamp happens on a year change, so 29 February in a leap
        		// year becomes 28 in a non-leap year.
        		calendar.set(Calendar.YEAR, newVal);

                int oldDay = dayPicker.getCurrent(); //get the current day value.
                dayPicker.setRange(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));//reset the maximum value of the days picker.
                int day = (oldDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : oldDay;
                dayPicker.setCurrent(day);//reset the current value of the days picker.

                updateDateText();
			}
        });

        hourPicker = (NumberPicker) view.findViewById(R.id.hour);
        hourPicker.setRange(1, 12);
        hourPicker.setCurrent((INIT_HOUR == 0) ? 12: INIT_HOUR);
        hourPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		updateDateText();
			}
        });
        
        //add the "Done" button on the view
        doneButton = (Button) view.findViewById(R.id.btnPickupTimePopupDone);
        // Only forwards the click; nothing here dismisses the dialog, so the listener decides
        // whether to call dismiss.
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);//only OK button
			}
		});

        minutePicker = (NumberPicker) view.findViewById(R.id.minute);
        minutePicker.setRange(0, 59);
        minutePicker.setSpeed(100);
        minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        minutePicker.setCurrent(INIT_MINUTE);
        minutePicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		updateDateText();
			}
        });

        ampmButton = (Button) view.findViewById(R.id.btnAmPm);
        ampmButton.setText((calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
        ampmButton.setTag(calendar.get(Calendar.AM_PM));
        ampmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((Integer)ampmButton.getTag()) == Calendar.AM){
					((Button) v).setText("PM");
					ampmButton.setTag(Calendar.PM);
				}else
					{
					    ((Button) v).setText("AM");
					    ampmButton.setTag(Calendar.AM);
					}
				
				//Update the text after the AM/PM switch.
				updateDateText();
			}
		});

        // Runs last because updateDateText reads every picker and the AM/PM button, and all of
        // them are assigned only by this point.
        updateDateText();
    }

    //Set text on a [TextView].
    protected void setDateText(String dateText){
    	this.dateText.setText(dateText);
    }

    public void dismiss() {
        // Does nothing if no dialog was created yet or if it is not showing.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by which, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; these builder buttons close the dialog when clicked.
     */
    public void createMonthYearDialog(int layoutId, DialogInterface.OnClickListener onClickListener){
        this.view = LayoutInflater.from(context).inflate(layoutId, null);

        builder = new AlertDialog.Builder(context);

        builder.setView(view);
        builder.setPositiveButton("OK", onClickListener);
        builder.setNegativeButton("Cancel", onClickListener);

        dialog = builder.create();

        //Initialize the UI on the [view].
        final int INIT_MONTH = calendar.get(Calendar.MONTH);
        final int INIT_YEAR = calendar.get(Calendar.YEAR);
        final int LAST_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 20;
        final int FIRST_YEAR = Calendar.getInstance().get(Calendar.YEAR);

        monthPicker = (NumberPicker) view.findViewById(R.id.month);
        monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        DateFormatSymbols symbols = new DateFormatSymbols();
        monthPicker.setRange(1, 12, symbols.getMonths());
        monthPicker.setSpeed(200);
        monthPicker.setCurrent(INIT_MONTH + 1);
        monthPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		// Only the calendar field follows the picker; this variant does no day clamping
        		// and no text update.
        		calendar.set(Calendar.MONTH, newVal - 1);
			}
        });

        yearPicker = (NumberPicker) view.findViewById(R.id.year);
        yearPicker.setSpeed(100);
        yearPicker.setRange(FIRST_YEAR, LAST_YEAR);
        yearPicker.setCurrent(INIT_YEAR);
        yearPicker.setOnChangeListener(new NumberPicker.OnChangedListener(){
        	@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        		calendar.set(Calendar.YEAR, newVal);
			}
        });
    }

    public int getDay(){
    	return dayPicker.getCurrent();
    }

    /**
     * Returns 1 to 12, one more than Calendar's month numbering.
     */
    public int getMonth(){
    	return monthPicker.getCurrent();
    }

    public int getYear(){
    	return yearPicker.getCurrent();
    }

    /**
     * Returns 1 to 12 on the 12-hour clock; combine it with getAmPm, as buildCalendar does.
     */
    public int getHour(){
    	return hourPicker.getCurrent();
    }

    public Integer getAmPm(){
    	return (Integer) ampmButton.getTag();
    }

    public int getMinute(){
    	return minutePicker.getCurrent();
    }

}
