/*
 * Email field that rejects typed or pasted input containing Cyrillic letters and warns with an
 * alert.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.util.AlertDialogs;

public class EmailEdit extends MailAppEditor 
{
	public EmailEdit(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		installLatinOnlyFilter(context);
	}
	
	void installLatinOnlyFilter(Context context)
	{
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
			{
				for (int i = start; i < end; i++) 
				{
					// Checks only the inserted span, against the basic Cyrillic capital and small
					// letter ranges.
					if((source.charAt(i) >= '\u0430' && source.charAt(i) <= '\u044f') || (source.charAt(i) >= '\u0410' && source.charAt(i) <= '\u042f'))
					{
						AlertDialogs.showAlert(
								EmailEdit.this.getContext(), 
								EmailEdit.this.getContext().getResources().getString(R.string.mapp_russian_letters_alert),
								EmailEdit.this.getContext().getResources().getString(R.string.mapp_user_name_reg), 
								false, 
								null);
						// Returning empty drops the whole inserted chunk, so pasting "abcd" with
						// one Cyrillic letter inserts nothing; null keeps input unchanged.
						return "";
					}
				}
				return null;
			}
		};

		// Replaces any filters set earlier.
		setFilters(new InputFilter[]{filter});
	}
}
