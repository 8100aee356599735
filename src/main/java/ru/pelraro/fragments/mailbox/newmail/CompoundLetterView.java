/*
 * Builds a recipient field inside a LetterView: a label and an add-contact button first, then
 * removable address bubbles and an autocomplete text input. Typed text becomes a bubble when a
 * separator is typed, when Enter is pressed or when the input loses focus. A picked suggestion
 * becomes a bubble with its own name and email. Each bubble keeps its shown text in its R.id.text
 * view and its email in that view's tag, and the adapter's selected-email set is updated as
 * bubbles come and go. A Delete on an empty input first opens a popup on the last bubble, and a
 * second Delete removes it. Methods that read inputView need setAddressbookAdapter to have run
 * first.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.CompoundAutoCompleteTextView;
import ru.pelraro.fragments.mailbox.LetterView;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.mailapp.AppResources;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.ViewUtils;
import ru.pelraro.util.address.Address;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "CompoundLetterView")
@SuppressLint({ "ResourceAsColor", "NewApi" })
public class CompoundLetterView extends LinearLayout {
	private static final Log log = Log.getLog(CompoundLetterView.class);
	private int avatarSize;
	private CompoundAutoCompleteTextView inputView;
	// The bubble last opened by showPopup; the Delete key removes it when pendingRemoval is set.
	private View selectedBubble;
	private LetterView letterView;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private String title = "";
	// Set when the popup is dismissed by a touch in the keyboard area (or at raw 0,0), so the next
	// Delete removes selectedBubble at once; showPopup, a removal, or any input text longer than
	// one character clears it.
	private boolean pendingRemoval = false;
	// Read from styled attribute index 1 and used by createTextDrawable to shift the drawable's
	// bounds down.
	private float topOffset = 0;
	private float bottomOffset = 0;
	private boolean keyboardVisible = false;
	// keyboardHeight and screenHeight are refreshed by layoutListener on every global layout and
	// read by BubbleTouchListener.isOutsideTouch.
	private int keyboardHeight;
	private int screenHeight;
	private RecipientAddedListener recipientAddedListener;
	// inputLayoutId and dropDownAnchorId come from styled attributes 4 and 3, with defaults
	// applied in readAttributes.
	private int inputLayoutId;
	private int dropDownAnchorId;
	private DataChangeListener addContactListener;

	interface RecipientAddedListener {
		void onRecipientAdded(View v);
	}

	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Leftover text is trimmed and loses its leading separators and zero-width spaces,
			// then becomes a bubble with that text as both name and email.
			if (!hasFocus) {
				String input = inputView.getText().toString().trim();
				String stripped = textWatcher.stripLeadingSeparators(input);
				if (!TextUtils.isEmpty(stripped)) {
					addBubble(stripped, stripped);
				}
			}
		}
	};

	// Without attributes, title stays "", so the label is empty, and inputLayoutId is 0.
	public CompoundLetterView(Context context) {
		super(context);
		init(context);
	}

	public CompoundLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before init, because init's addLabelAndButton sets the label
		// text from title.
		readAttributes(attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public CompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		init(context);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
		super.onFocusChanged(gainFocus, direction, rect);
	}

	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The visible frame leaves out the soft keyboard, so screen height minus visible
			// height gives the keyboard height. Example: screen 1920 and visible 1100 gives 820,
			// which is more than 1920/3 = 640, so the keyboard counts as visible.
			Rect r = new Rect();
			View rootView = getRootView();
			rootView.getWindowVisibleDisplayFrame(r);
			screenHeight = rootView.getRootView().getHeight();
			keyboardHeight = screenHeight - (r.bottom - r.top);
			keyboardVisible = keyboardHeight > screenHeight / 3;
		}
	};

	public void init(Context context) {
		avatarSize = (int) getContext().getResources().getDimension(R.dimen.bubble_avatar_size);
		setOrientation(LinearLayout.VERTICAL);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the layout goes into this view, so letter_view is looked up among
		// this view's children.
		LinearLayout mll = (LinearLayout) inflater.inflate(R.layout.compound_letter_view, this, true);
		letterView = (LetterView) mll.findViewById(R.id.letter_view);
		// Registered on the root observer here, and registered again on this view's observer in
		// onAttachedToWindow.
		getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		addLabelAndButton();
	}

	private void addLabelAndButton() {
		TextView label = createLabelView();
		label.setText(title);
		label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ImageView btn = new ImageView(getContext(), null, R.style.mapp_contact_button);
		btn.setId(R.id.users_icon);
		btn.setImageResource(R.drawable.add_contact_button);
		btn.setBackgroundResource(R.drawable.add_contact_button_background);
		btn.setOnClickListener(addButtonListener);
		// The label is added as a fixed view first; setAddressbookAdapter later appends the input
		// as a fixed view, so the input follows the label.
		letterView.addFixedView(label);
		letterView.setButtonView(btn);
		ViewUtils.expandTouchArea(btn, 0, 1000, 1000, 0);
	}

	private TextView createLabelView() {
		TextView label = new TextView(getContext(), null, R.style.mapp_mailview_label);
		label.setTextAppearance(getContext(), R.style.mapp_mailview_label);
		return label;
	}

	public void setAddressbookAdapter(AddressbookAutoCompleteAdapter adapter) {
		// Inflated without a parent and then added to letterView as a fixed view, after the label.
		inputView = (CompoundAutoCompleteTextView) inflater.inflate(inputLayoutId, null);
		inputView.setOnItemClickListener(itemClickListener);
		inputView.setOnKeyListener(keyListener);
		inputView.addTextChangedListener(textWatcher);
		inputView.setDropDownAnchor(dropDownAnchorId);
		inputView.setAdapter(adapter);
		inputView.setOnFocusChangeListener(focusChangeListener);
		letterView.addFixedView(inputView);
	}

	public void setAddContactListener(DataChangeListener listener) {
		addContactListener = listener;
	}

	public void setRecipientAddedListener(RecipientAddedListener recipientAddedListener) {
		this.recipientAddedListener = recipientAddedListener;
	}

	public void readAttributes(AttributeSet attrs) {
		// Attribute indexes 0 to 4 are read in that order. The TypedArray is recycled in finally
		// even if a read throws.
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.CompoundLetterView);
		try {
			title = a.getString(0);
			topOffset = a.getDimension(1, 0);
			bottomOffset = a.getDimension(2, 0);
			dropDownAnchorId = a.getResourceId(3, R.id.gray_line_divider_1);
			inputLayoutId = a.getResourceId(4, R.layout.new_mail_autocomplete);
		} finally {
			a.recycle();
		}
	}

	public String getRecipients() {
		List<Address> addresses = new ArrayList<Address>();
		// Bubbles occupy letterView's children from getFirstBubbleIndex to the end; everything
		// before that index is a fixed view.
		for (int i = letterView.getFirstBubbleIndex(); i < letterView.getChildCount(); i += 1) {
			TextView text = (TextView) letterView.getChildAt(i).findViewById(R.id.text);
			String displayName = text.getText().toString();
			String email = (String) text.getTag();
			addresses.add(new Address(displayName, email, null));
		}
		// Pending typed text is added as an address with only an email. Example: two bubbles plus
		// typed "x" give three entries joined by ", ".
		String stripInput = textWatcher.stripLeadingSeparators(inputView.getText().toString());
		if (!TextUtils.isEmpty(stripInput)) {
			addresses.add(new Address(null, stripInput, null));
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < addresses.size(); i += 1) {
			result.append(addresses.get(i).toString());
			if (i != addresses.size() - 1) {
				result.append(", ");
			}
		}
		return result.toString();
	}

	class BubbleTouchListener implements OnTouchListener {
		View anchorView;
		Drawable background;
		PopupWindow popup;

		public BubbleTouchListener(View anchor, Drawable background, PopupWindow popup) {
			this.anchorView = anchor;
			this.background = background;
			this.popup = popup;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_OUTSIDE reaches here because showPopup makes the popup outside-touchable.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				Rect viewRect = new Rect();
				anchorView.getGlobalVisibleRect(viewRect);
				// A touch on the selected bubble, which now shows the discard icon, removes that
				// bubble.
				if (viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
					pendingRemoval = false;
					popup.dismiss();
					removeBubble(selectedBubble);
					return true;
				} else {
					if (isOutsideTouch(event)) {
						pendingRemoval = true;
					}
					// Undoes what showPopup changed: the click listener, the selected state and
					// the original avatar drawable.
					anchorView.setOnClickListener(bubbleClickListener);
					CropImageView bubbleView = (CropImageView) anchorView.findViewById(R.id.left_icon);
					TextView textView = (TextView) anchorView.findViewById(R.id.text);
					anchorView.setSelected(false);
					bubbleView.setImageDrawable(background);
					bubbleView.setCropEnabled(false);
					popup.dismiss();
					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press on the popup content also removes the bubble it belongs to.
				pendingRemoval = false;
				popup.dismiss();
				removeBubble(anchorView);
			}
			return false;
		}

		private boolean isOutsideTouch(MotionEvent event) {
			// True for raw coordinates (0,0), or for a touch below the top of a visible keyboard.
			// Example: screen 1920 and keyboard 820 give any y above 1100.
			return event.getRawX() == 0 && event.getRawY() == 0 || keyboardVisible && event.getRawY() > screenHeight - keyboardHeight;
		}
	}

	public Drawable createTextDrawable(String recipient) {
		TextView text = createLabelView();
		// Renders the recipient plus one trailing space into an ARGB bitmap: the view is measured
		// unconstrained, laid out at that size and drawn. The bounds are shifted down by
		// topOffset; for example, topOffset 4 and height 40 give top 4 and bottom 44.
		text.setText(recipient + " ");
		text.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int width = text.getMeasuredWidth();
		int height = text.getMeasuredHeight();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		text.layout(0, 0, width, height);
		text.draw(c);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), b);
		drawable.setBounds(0, (int) topOffset, width, height + (int) topOffset);
		return drawable;
	}

	public boolean containsRecipient(String displayName, String email) {
		// Compares the display name, or the email when the name is null or empty, against each
		// bubble's shown text, not against its email tag.
		String address = (displayName != null && !displayName.equals("")) ? displayName : email;
		for (int i = letterView.getFirstBubbleIndex(); i < letterView.getChildCount(); i++) {
			TextView container = (TextView) letterView.getChildAt(i).findViewById(R.id.text);
			if (address.equals(container.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	public boolean isInputEmpty() {
		// True only with no bubbles and no text left after stripping, so an input holding just the
		// zero-width prefix counts as empty.
		return letterView.getChildCount() - letterView.getFirstBubbleIndex() <= 0 && TextUtils.isEmpty(textWatcher.stripLeadingSeparators(inputView.getText().toString()));
	}

	public void addBubble(String recipient, String email) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// On Jelly Bean and later the input is reset to a single zero-width space with the
			// cursor after it. A backspace on the visually empty field then deletes a real
			// character, which beforeTextChanged detects. The input is cleared even when the
			// recipient is a duplicate.
			inputView.setText(String.valueOf('\u200B'));
			inputView.setSelection(1);
		} else {
			inputView.setText("");
		}
		if (!containsRecipient(recipient, email)) {
			View bubble = inflater.inflate(R.layout.bubble_item, null);
			CropImageView icon = (CropImageView) bubble.findViewById(R.id.left_icon);
			TextView text = (TextView) bubble.findViewById(R.id.text);
			((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(icon, email, recipient, avatarSize, getContext());
			// A null or blank name falls back to the email for the shown text; the email always
			// goes in the tag.
			String addressbookDisplayName = (recipient == null || recipient.trim().length() == 0) ? email : recipient;
			text.setText(addressbookDisplayName);
			text.setTag(email);
			bubble.setOnClickListener(bubbleClickListener);
			letterView.addView(bubble);
			AddressbookAutoCompleteAdapter a = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
			if (a != null) {
				// Tells the adapter which emails are already chosen.
				a.addSelectedEmail(email);
			}
		}
	}

	public void updateBubble(String oldBubbleId, String newBubbleId) {
		for (int i = letterView.getFirstBubbleIndex(); i < letterView.getChildCount(); i += 1) {
			View bubble = letterView.getChildAt(i);
			TextView text = (TextView) bubble.findViewById(R.id.text);
			CropImageView icon = (CropImageView) bubble.findViewById(R.id.left_icon);
			// Matches on the shown text and replaces both the text and the email tag with
			// newBubbleId, then reloads the avatar using newBubbleId as both email and name.
			if (oldBubbleId.equals(text.getText().toString())) {
				text.setText(newBubbleId);
				text.setTag(newBubbleId);
				((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(icon, newBubbleId, newBubbleId, avatarSize, getContext());
			}
		}
	}

	public boolean hasOtherRecipients(String address) {
		int firstIndex = letterView.getFirstBubbleIndex();
		int lastIndex = letterView.getChildCount() - 1;
		// Two or more bubbles always count as other recipients; with exactly one bubble, the
		// result is true unless its shown text equals address.
		if (lastIndex > firstIndex) {
			return true;
		} else {
			return !((TextView) letterView.getChildAt(firstIndex).findViewById(R.id.text)).getText().toString().equals(address);
		}
	}

	private void removeBubble(View bubble) {
		letterView.removeView(bubble);
		TextView text = (TextView) bubble.findViewById(R.id.text);
		AddressbookAutoCompleteAdapter a = ((AddressbookAutoCompleteAdapter) inputView.getAdapter());
		if (a != null) {
			a.removeSelectedEmail((String) text.getTag());
			// Notifying the adapter refreshes the suggestion list after the email leaves the
			// selected set.
			a.notifyDataSetChanged();
		}
	}

	public void removeLastBubble() {
		int lastBubbleNum = letterView.getChildCount() - 1;
		if (lastBubbleNum >= letterView.getFirstBubbleIndex()) {
			// The email is read from the tag before the view is removed.
			String email = ((TextView) letterView.getChildAt(lastBubbleNum).findViewById(R.id.text)).getTag().toString();
			letterView.removeView(letterView.getChildAt(lastBubbleNum));
			AddressbookAutoCompleteAdapter a = ((AddressbookAutoCompleteAdapter) inputView.getAdapter());
			if (a != null) {
				a.removeSelectedEmail(email);
			}
		}
	}

	OnClickListener addButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (addContactListener != null) {
				addContactListener.onAddContactClicked();
			}
		}
	};

	public View getLastBubble() {
		int last = letterView.getChildCount() - 1;
		// Returns null when there are no bubbles, that is when the last child index is below the
		// first bubble index.
		return last < letterView.getFirstBubbleIndex() ? null : letterView.getChildAt(last);
	}

	private class RecipientTextWatcher implements TextWatcher {
		/**
		 * needsPrefix and needsStrip are set in beforeTextChanged and acted on in
		 * afterTextChanged. They keep exactly one zero-width space at the front of the input.
		 */
		boolean needsPrefix = false;
		boolean needsStrip = false;
		/**
		 * The text length after the previous change. A separator makes a bubble only if the text
		 * grew; for example, "ab" (2) becomes "ab," (3).
		 */
		private int suggestionsCount;
		private final Set<Character> separators = new HashSet<Character>() {
			{
				add(';');
				add(',');
				add(' ');
			}
		};
		private final Set<Character> separatorsWithZeroWidth = new HashSet<Character>() {
			{
				addAll(separators);
				add('\u200B');
			}
		};

		private String stripLeadingSeparators(String email) {
			// Recursively drops the first character while it is ';', ',', ' ' or a zero-width
			// space. Example: a comma, a space and a zero-width space before "jo" give "jo"; an
			// empty string comes back unchanged.
			int i = 0;
			if (i < email.length()) {
				if (separatorsWithZeroWidth.contains(email.charAt(i))) {
					return stripLeadingSeparators(email.substring(1, email.length()));
				}
			}
			return email;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 1) {
				pendingRemoval = false;
			}
			// A bubble is made only when exactly one separator was typed at the very end of the
			// text.
			if (count == 1 && s.length() > suggestionsCount && separators.contains(s.charAt(start)) && start == s.length() - 1) {
				// The trailing separator is dropped and the rest trimmed and stripped; addBubble
				// then resets the input.
				String email = s.subSequence(0, s.length() - 1).toString().trim();
				email = stripLeadingSeparators(email);
				if (!TextUtils.isEmpty(email)) {
					addBubble(email, email);
				}
			}
			suggestionsCount = s.length();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				String input = inputView.getText().toString();
				if (start == 0 && count == 1 && after == 0) {
					// Deleting the lone zero-width prefix is a backspace on an empty-looking
					// field, so the last bubble's popup opens.
					if (input.length() == 1 && input.charAt(0) == '\u200B' && !isPopupShowing() && getLastBubble() != null) {
						showPopup(getContext(), (ViewGroup) getLastBubble());
					}
					// Deleting the first character (start 0, one removed, none added) means the
					// prefix must be put back.
					needsPrefix = true;
				}
				// A character inserted at position 0 of non-empty text lands before the prefix, so
				// the zero-width spaces must be removed.
				if (start == 0 && count == 0 && after == 1) {
					if (input.length() != 0) {
						needsStrip = true;
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (needsPrefix) {
				// Flags are cleared before setText, because setText runs this watcher again and
				// must not repeat the rewrite.
				needsPrefix = false;
				String xstr = String.valueOf('\u200B') + inputView.getText().toString();
				inputView.clearComposingText();
				inputView.setText(xstr);
				inputView.setSelection(1);
			} else if (needsStrip) {
				needsStrip = false;
				String input = inputView.getText().toString().replace(String.valueOf('\u200B'), "");
				inputView.clearComposingText();
				inputView.setText(input);
				// The cursor goes after the inserted character; for example, an "a" typed before
				// the prefix leaves "a" with the cursor at 1.
				inputView.setSelection(1);
			}
		}
	}

	RecipientTextWatcher textWatcher = new RecipientTextWatcher();

	OnClickListener bubbleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// showPopup removes this listener from the bubble while it is selected;
			// BubbleTouchListener puts it back.
			showPopup(CompoundLetterView.this.getContext(), (ViewGroup) v);
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
			if (adapter != null) {
			AddressbookAutoCompleteAdapter.Entry emailData = adapter.getEntry(position);
			addBubble(emailData.name, emailData.email);
			}
		}
	};

	OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText e = (EditText) v;
			String s = e.getText().toString().trim();
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER: {
					// Zero-width spaces are removed before stripping, so Enter on the bare prefix
					// adds nothing.
					s = s.replace(String.valueOf('\u200B'), "").trim();
					String stripped = textWatcher.stripLeadingSeparators(s);
					if (!TextUtils.isEmpty(stripped)) {
						addBubble(stripped, stripped);
						// recipientAddedListener has to be set before Enter is pressed on non-empty
						// text, or this throws.
						recipientAddedListener.onRecipientAdded(CompoundLetterView.this);
						// Drops focus from the input, then makes it focusable again by touch.
						e.setFocusable(false);
						e.setFocusableInTouchMode(true);
						return true;
					}
					break;
				}
				case KeyEvent.KEYCODE_DEL:
					// Acts only when bubbles exist and the input is empty or holds just the
					// zero-width prefix. Returning false afterwards lets the key still edit the
					// text.
					if (letterView.getChildCount() != letterView.getFirstBubbleIndex() && (inputView.getText().toString().equals(String.valueOf('\u200B')) || TextUtils.isEmpty(inputView.getText().toString()))) {
						if (pendingRemoval) {
							if (selectedBubble != null) {
								removeBubble(selectedBubble);
								pendingRemoval = false;
							}
						} else {
							if (!isPopupShowing()) {
								showPopup(CompoundLetterView.this.getContext(), (ViewGroup) getLastBubble());
							}
						}
					}
					break;
				}
			}
			return false;
		}
	};

	private boolean isPopupShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	private void showPopup(final Context context, ViewGroup anchor) {
		// Marks this bubble as the one to remove; pendingRemoval starts false for the new popup.
		selectedBubble = anchor;
		pendingRemoval = false;
		CropImageView bubbleView = (CropImageView) anchor.findViewById(R.id.left_icon);
		Drawable drawable = bubbleView.getDrawable();
		TextView textView = (TextView) anchor.findViewById(R.id.text);
		final TextView popup = (TextView) inflater.inflate(R.layout.bubble_popup, null);
		popupWindow = new PopupWindow(getContext());
		// With no click listener, touches while the popup is up are handled only by the
		// BubbleTouchListener set below.
		anchor.setOnClickListener(null);
		bubbleView.setImageResource(R.drawable.btn_compose_discard_contact);
		bubbleView.setCropEnabled(false);
		anchor.setSelected(true);
		// The popup shows the bubble's email from its tag, and is sized to its measured content.
		String email = textView.getTag().toString();
		if (textView.getTag() != null) {
			popup.setText(email);
		}
		popup.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		applyScrollFix(popupWindow);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(popup);
		popupWindow.setWidth(popup.getMeasuredWidth());
		popupWindow.setHeight(popup.getMeasuredHeight());
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int topPadding = (int) getResources().getDimension(R.dimen.bubble_popup_top_margin);

		popupWindow.showAsDropDown(anchor, 0, topPadding);
		// The original avatar drawable is passed on so the bubble can be restored if the popup is
		// dismissed without a removal.
		popupWindow.setTouchInterceptor(new BubbleTouchListener(anchor, drawable, popupWindow));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before adding keeps a single registration of layoutListener on this view's
		// observer.
		getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The popup is dismissed so it does not outlive the detached view.
		if (isPopupShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDetachedFromWindow();
	}

	// Below API 14, wraps the popup's scroll listener so it only runs while the anchor reference is still set
	private void applyScrollFix(final PopupWindow popup) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Reads PopupWindow's private fields by reflection; any failure is caught and
				// printed, and the popup stays unchanged.
				final Field fanchor = PopupWindow.class.getDeclaredField("mAnchor");
				fanchor.setAccessible(true);
				final Field fscrollchange = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
				fscrollchange.setAccessible(true);
				final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = (ViewTreeObserver.OnScrollChangedListener) fscrollchange.get(popup);
				fscrollchange.set(popup, new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> anchor = (WeakReference<View>) fanchor.get(popup);
							if (anchor != null && anchor.get() != null) {
								scrollChangedListener.onScrollChanged();
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public AutoCompleteTextView getAutoCompleteView() {
		// Returns null until setAddressbookAdapter has run.
		return inputView;
	}
}
