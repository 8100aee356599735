/*
 * Select-style editor that holds a calendar and shows it as formatted date text.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import java.util.GregorianCalendar;

import ru.pelraro.util.DateFormatHelper;

public class DateEditor extends MailAppSelectEditor
{
	GregorianCalendar calendar = new GregorianCalendar();
	
	public DateEditor(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public GregorianCalendar getCalendar() 
	{
		return calendar;
	}

	public void setCalendar(GregorianCalendar calendar) 
	{
		// The reference is stored, not copied, so changing the calendar later does not refresh the
		// text until setCalendar runs again.
		this.calendar = calendar;
		
		setValue(formatCalendar());
	}
	
	final String formatCalendar()
	{
		return DateFormatHelper.formatDate(calendar, true, getContext());
	}
}
