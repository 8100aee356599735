/*
 * Phone number field that rewrites its text as the user types, into the form "+<dial code> XXX
 * XXX-XX-XX", and reports validity to a PhoneListener. Each change reaches the TextWatcher, which
 * drops non-digits when isValid fails. It then either handles a one-character deletion or runs
 * formatPhone and moves the cursor past any inserted separator. All rewrites go through
 * setTextSilently so they do not re-enter the watcher. formatPhone calls the listener, so
 * setListener must be called before any text is entered or the field gets focus.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditor extends CheckEditText {

    /**
     * Last text set by formatPhone or by the deletion branch; the deletion branch only acts when
     * this is non-empty.
     */
    private String lastText = "";
    private PhoneListener listener;
    private Context context;

    public PhoneEditor(Context context) {
        this(context, null);
    }

    public PhoneEditor(Context context, AttributeSet attr) {
        this(context, attr, android.R.attr.autoCompleteTextViewStyle);
    }

    public PhoneEditor(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
        setupPhoneInput();
    }

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    public void setupPhoneInput() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(focusListener);
        // Hint is prefixed with "+" and the dial code for the device locale's country, or only "+"
        // when that country is unknown.
        setHint(new StringBuffer(dialPrefix()).append(" ").append(getHint()).toString());
    }

    /**
     * Keeps only the characters 0 to 9; for example, "+7 123 456-78-90" gives "71234567890".
     */
    public String getDigits() {
        String text = getText().toString();
        String numbers = "";
        for (int i = 0; i < text.length(); i++) {
            char symbol = text.charAt(i);
            if (symbol >= '0' && symbol <= '9') {
                numbers += symbol;
            }
        }
        return numbers;
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s + "";
            // isValid also fails when no validator is set. In that case every change is first
            // reduced to its digit runs joined together, which removes "+", spaces and dashes.
            if (!isValid()) {
                String resultText = "";
                String regex = "[0-9]+";
                Pattern p = Pattern.compile(regex);
                Matcher match = p.matcher(text);
                while (match.find()) {
                    resultText += match.group(0);
                }
                setTextSilently(resultText, resultText.length());
                text = resultText;
            }
            // A single character removed after the first position counts as a deletion. If the
            // text now ends in a space or dash, that separator is removed too and the cursor goes
            // to the end. Otherwise the text is reformatted and the cursor stays at the deletion
            // point.
            if (before == 1 && start > 0) {

                if (lastText.length() > 0 && text.length() > 0) {
                    /**
                     * если последний символ в строке пробел или дефис - вырезать его и отогнуть курсор
                     */
                    char lastLetter = text.charAt(text.length() - 1);
                    if (lastLetter == ' ' || lastLetter == '-') {
                        text = text.substring(0, text.length() - 1);
                        setTextSilently(text, text.length());
                    } else {
                        String newText = formatPhone(text);
                        if (newText != null) {
                            char locLetter = newText.charAt(newText.length() - 1);
                            /**
                             * при удалении символа, если последний символ в новом варианте остался пробел или дефис - формируем строку без последнего символа
                             */
                            if (locLetter == ' ' || locLetter == '-') {
                                newText = newText.substring(0, text.length() - 1);
                            }
                            setTextSilently(newText, start);
                        }
                    }

                }

                lastText = text;
            } else {
                // Typing or pasting: a null result, meaning no dial code was recognized, leaves
                // the text as typed. The cursor goes to the end when the result is two characters
                // long or the edit position is at or past its end. Otherwise the cursor lands
                // after the typed character, one further when a separator now sits there. With
                // dial code 7, typing "4" at position 6 of "+7 123" gives "+7 123 4"; position 6
                // is a space, so the cursor moves to 8.
                String newText = formatPhone(text);
                if (newText == null) {
                    return;
                }

                if ((newText.length() == 2)) {
                    setTextSilently(newText, newText.length());
                } else if (start + 1 > newText.length()) {
                    setTextSilently(newText, newText.length());
                } else {
                    char newChar = newText.charAt(start);
                    if (newChar == ' ' || newChar == '-') {
                        setTextSilently(newText, start + 2);
                    } else {
                        setTextSilently(newText, start + 1);
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * On gaining focus with an empty field, fills in the dial prefix and puts the cursor after it.
     * This setText is not silent, so the watcher formats the prefix and the listener is notified.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                String text = getText().toString();
                if (text.equals("")) {
                    text = dialPrefix();
                    setText(text);
                    setSelection(text.length());
                }
            }
        }
    };

    /**
     * The watcher is detached around setText so the programmatic change does not call
     * onTextChanged again. The selection must lie within the new text, or setSelection throws.
     */
    private void setTextSilently(String text, int selection) {
        removeTextChangedListener(textWatcher);
        setText(text);
        this.setSelection(selection);
        addTextChangedListener(textWatcher);
    }

    /**
     * Strips spaces and dashes, ensures a leading "+", then splits the digits into a dial code and
     * a national part. Every character after the leading "+" must be a decimal digit, or
     * Integer.parseInt throws NumberFormatException. Returns null and reports invalid when there
     * are no digits or no prefix of them is accepted as a dial code.
     */
    private String formatPhone(String phone) {
        int length;
        boolean noValidPhoneNumber = false;
        phone = phone.replaceAll(" ", "");
        phone = phone.replaceAll("-", "");

        // Проверить кол-во цифр
        length = phone.length();
        if ((!phone.startsWith("+"))) {
            phone = "+" + phone;
            length++;
        }
        if (length > 1) {
            String digits = phone.substring(1, length);

            int code = 0;
            int tempCode;
            int codeLength = -1;
            // Builds the number from the first i+1 digits (for example 3, 38, 380) and records the
            // last index at which CountryCode accepts it. The longest accepted prefix therefore
            // becomes the dial code.
            for (int i = 0; i < digits.length(); i++) {
                String tempStr = digits.charAt(i) + "";
                tempCode = Integer.parseInt(tempStr);
                tempCode += code;

                if (CountryCode.isDialCodePrefix(tempCode)) {
                    codeLength = i;
                }

                code = tempCode;
                code *= 10;
            }

            if (codeLength != -1) {
                codeLength++;
                String dialCode = digits.substring(0, codeLength);
                digits = digits.substring(codeLength, digits.length());
                phone = digits;

                onDigitCount(digits.length());

                // форматируем под вид: +код_страны номер_телефона
                String formattedPhone = "";

                boolean flag = true;

                if (phone.equals("")) {
                    flag = false;
                } else {

                    // Inserts a space before the 4th digit and dashes before the 7th and 9th. At
                    // the 10th digit the loop stops, drops any further digits and sets the flag
                    // that reports valid. With dial code 7 and national digits 1234567890, the
                    // result is "+7 123 456-78-90".
                    for (int i = 0; i < digits.length(); i++) {
                        if (i == 3) {
                            formattedPhone += " ";
                        }
                        if (i == 6 || i == 8) {
                            formattedPhone += "-";
                        }
                        formattedPhone += digits.charAt(i);

                        if (i == 9) {
                            noValidPhoneNumber = true;
                            break;
                        }
                    }
                }

                // With no national part the result is just the dial code, such as "+7"; otherwise
                // the dial code and the formatted digits are joined by a space.
                if (flag && !formattedPhone.equals("")) {
                    phone = "+" + dialCode + " " + formattedPhone;
                } else if (flag && formattedPhone.equals("")) {
                    phone = "+" + dialCode;
                } else {
                    phone = "+" + dialCode;
                }
            } else {
                listener.onValidityChanged(false);
                phone = null;
                return phone;
            }
        } else {
            listener.onValidityChanged(false);
            phone = null;
            return phone;
        }

        // The listener hears true only once ten national digits exist; shorter numbers were
        // already reported false by onDigitCount.
        if (noValidPhoneNumber) {
            listener.onValidityChanged(true);
        }

        lastText = phone;
        return phone;
    }

    /**
     * @param count - кол-во цифр в номере без кода
     */
    public void onDigitCount(int count) {
        // Counts of ten or more send nothing here; true comes only from formatPhone.
        if (count < 10) {
            listener.onValidityChanged(false);
        }
    }

    /**
     * Falls back to a bare "+" when the locale's country is not a CountryCode constant, since
     * valueOf then throws IllegalArgumentException.
     */
    private String dialPrefix() {
        try {
            return "+" + getCountryCode();
        } catch (IllegalArgumentException e) {
            return "+";
        }
    }

    /**
     * Looks up the dial code for the locale's country. It throws IllegalArgumentException for a
     * country with no constant, so callers must handle that.
     */
    public int getCountryCode() {
        String country = getResources().getConfiguration().locale.getCountry();
        return CountryCode.valueOf(country).getDialCode();
    }
}
