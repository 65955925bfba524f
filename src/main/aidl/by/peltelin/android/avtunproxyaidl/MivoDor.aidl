package by.peltelin.android.avtunproxyaidl;

import by.peltelin.android.avtunproxyaidl.BeltHash;
import by.peltelin.android.avtunproxyaidl.Error;
import by.peltelin.android.avtunproxyaidl.Info;

// The API that other apps bind to (ApiService). List changes act on the calling app.
interface MivoDor {
    Info getInfo();
    void addToWhiteList();
    void removeFromWhiteList();
    void addToBlackList();
    void removeFromBlackList();
    Error start();
    Error stop();
    Error restart();
    BeltHash newBeltHash();
}
