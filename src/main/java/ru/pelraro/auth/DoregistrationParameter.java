/*
 * Bundles the registration details from an AuthRequest into a Parcelable, so buildAuthBundle can
 * hand them to the login screen as a single intent extra. writeToParcel and the Parcel constructor
 * must read and write the six fields in the same order.
 */
package ru.pelraro.auth;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.auth.request.AuthRequest;

public class DoregistrationParameter implements Parcelable {

    public final String login;
    public final boolean mailServerSettingsRequired;
    public final Bitmap captchaImage;
    public final String registrationFirstField;
    public final String registrationSecondField;
    public final String registrationThirdField;

    public DoregistrationParameter(String login, boolean mailServerSettingsRequired, Bitmap captchaImage, String registrationFirstField, String registrationSecondField, String registrationThirdField) {
        this.login = login;
        this.mailServerSettingsRequired = mailServerSettingsRequired;
        this.captchaImage = captchaImage;
        this.registrationFirstField = registrationFirstField;
        this.registrationSecondField = registrationSecondField;
        this.registrationThirdField = registrationThirdField;
    }

    /**
     * Field names differ from their source getters: login takes getToken,
     * mailServerSettingsRequired takes isCaptchaRequired, and registrationThirdField takes
     * getCaptchaUrl.
     */
    public DoregistrationParameter(AuthRequest authRequest) {
        this.login = authRequest.getToken();
        this.mailServerSettingsRequired = authRequest.isCaptchaRequired();
        this.captchaImage = authRequest.getCaptchaImage();
        this.registrationFirstField = authRequest.getDoregName();
        this.registrationSecondField = authRequest.getDoregSurname();
        this.registrationThirdField = authRequest.getCaptchaUrl();
    }

    /**
     * Read order must mirror writeToParcel exactly: a string, a byte, the bitmap, then three
     * strings. Any mismatch shifts every later field.
     */
    private DoregistrationParameter(Parcel in) {
        this.login = in.readString();
        this.mailServerSettingsRequired = decodeBoolean(in.readByte());
        this.captchaImage = in.readParcelable(null);
        this.registrationFirstField = in.readString();
        this.registrationSecondField = in.readString();
        this.registrationThirdField = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(login);
        // The boolean travels as one byte because it is written with writeByte.
        dest.writeByte(encodeBoolean(mailServerSettingsRequired));
        dest.writeParcelable(captchaImage, 0);
        dest.writeString(registrationFirstField);
        dest.writeString(registrationSecondField);
        dest.writeString(registrationThirdField);
    }

    /**
     * Encodes true as 1 and false as 0.
     */
    private byte encodeBoolean(boolean b) {
        return (byte)(b ? 1 : 0);
    }

    /**
     * Treats only 1 as true, so any other byte reads back as false.
     */
    private boolean decodeBoolean(byte b) {
        return b == 1;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel, for example
     * when the intent extra is unpacked.
     */
    public static final Creator<DoregistrationParameter> CREATOR = new Creator() {
        @Override
        public DoregistrationParameter createFromParcel(Parcel in) {
            return new DoregistrationParameter(in);
        }

        @Override
        public DoregistrationParameter[] newArray(int size) {
            return new DoregistrationParameter[size];
        }
    };
}
