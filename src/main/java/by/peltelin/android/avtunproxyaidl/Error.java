/*
 * Carries a failed call's code and message across a binder call. The parcel holds the int code
 * followed by the string, and CREATOR reads them back in that same order.
 */
package by.peltelin.android.avtunproxyaidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A failed call: 1 means VPN consent is missing, 2 a hash failure, -1 any other exception.
 */
public final class Error implements Parcelable {
  public final int code;
  public final String message;

  public Error(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public Error(Exception e) {
    // Every exception becomes code -1 and keeps only its message, which may be null.
    this(-1, e.getMessage());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(code);
    dest.writeString(message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Error> CREATOR = new Creator<Error>() {
    @Override
    public Error createFromParcel(Parcel in) {
      return new Error(in.readInt(), in.readString());
    }

    @Override
    public Error[] newArray(int size) {
      return new Error[size];
    }
  };
}
