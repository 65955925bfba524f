package by.peltelin.android.mivodor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
