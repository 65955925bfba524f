package by.peltelin.android.avtunproxyaidl;

parcelable Info;
