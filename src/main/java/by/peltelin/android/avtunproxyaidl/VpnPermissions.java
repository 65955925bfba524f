package by.peltelin.android.avtunproxyaidl;

import android.content.Intent;

/**
 * The result VpnPermissionsActivity returns to the app that asked for VPN consent.
 */
public final class VpnPermissions {
  public static final String EXTRA_CODE = "vpn_permission_code";
  public static final int VPN_PERMISSION_CODE_ALREADY_GRANTED = 1;
  public static final int VPN_PERMISSION_CODE_GRANTED = 2;

  private VpnPermissions() {
  }

  public static Intent getResultIntent(int code) {
    return new Intent().putExtra(EXTRA_CODE, code);
  }
}
