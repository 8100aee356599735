/*
 * Select-style editor holding a gender code and showing its label.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ActionListDialog;

public class GenderEditor extends MailAppSelectEditor
{	
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	ActionListDialog genderDialog;
	
	/**
	 * -1 means no gender is set yet, and no label is shown until setGender runs.
	 */
	int gender = -1;
	
	public GenderEditor(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public int getGender() 
	{
		return gender;
	}

	public void setGender(int gender) 
	{
		this.gender = gender;
		
		// Any value other than GENDER_MALE, FEMALE included, shows gender_0.
		setText(gender == GENDER_MALE ? R.string.gender_1 : R.string.gender_0);
	}
}
