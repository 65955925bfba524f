package by.peltelin.android.avtunproxyaidl;

import by.peltelin.android.avtunproxyaidl.Error;

// belt-hash (STB 34.101.31) computed by the native core; a null Error means success.
interface BeltHash {
    Error init();
    Error update(in byte[] data);
    Error finish();
    byte[] digest();
}
