/*
 * Packs five service-state flags into one parcel as a single boolean array, and CREATOR unpacks
 * them by position.
 */
package by.peltelin.android.avtunproxyaidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the service as seen by the calling app.
 */
public final class Info implements Parcelable {
  public final boolean isStarted;
  public final boolean isVpnPrepared;
  public final boolean isProtected;
  public final boolean isInWhiteList;
  public final boolean isInBlackList;

  public Info(boolean isStarted, boolean isVpnPrepared, boolean isProtected, boolean isInWhiteList, boolean isInBlackList) {
    this.isStarted = isStarted;
    this.isVpnPrepared = isVpnPrepared;
    this.isProtected = isProtected;
    this.isInWhiteList = isInWhiteList;
    this.isInBlackList = isInBlackList;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The array follows the constructor's parameter order, and createFromParcel reads indexes 0 to
    // 4 in that order, so adding or reordering a flag means changing both places.
    dest.writeBooleanArray(new boolean[] {isStarted, isVpnPrepared, isProtected, isInWhiteList, isInBlackList});
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Info> CREATOR = new Creator<Info>() {
    @Override
    public Info createFromParcel(Parcel in) {
      boolean[] b = in.createBooleanArray();
      return new Info(b[0], b[1], b[2], b[3], b[4]);
    }

    @Override
    public Info[] newArray(int size) {
      return new Info[size];
    }
  };
}
