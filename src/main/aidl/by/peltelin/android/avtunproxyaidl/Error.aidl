package by.peltelin.android.avtunproxyaidl;

parcelable Error;
