/*
 * Email input whose suggestions come from an address book adapter, rebuilt when the mail box
 * manager reports contacts.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.ManagerEventListener;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.addressbook.AutoCompleteTextViewCustom;

public class EmailAutocomplete extends AutoCompleteTextViewCustom implements ManagerEventListener 
{
	public EmailAutocomplete(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initAdapter();
	}

	void initAdapter()
	{		
		AddressbookAutoCompleteAdapter adapter = new AddressbookAutoCompleteAdapter(getContext());
		this.setAdapter(adapter);
	}
	
	@Override
	public void onEvent(MailBoxManager source, int event, Object data) 
	{
		// 11: address book data arrived
		if (event == 11)
		{
			// Other events are ignored. A null or empty list keeps the current adapter; otherwise
			// a fresh adapter replaces the old one rather than updating it.
			List contacts = (List)data;
			if (contacts != null && contacts.size() > 0)
			{
				initAdapter();
			}
		}
	}
}
