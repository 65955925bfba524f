/*
 * Creates a fresh Socket for each request, all sharing one protector.
 */
package by.peltelin.android.mivodor.socket

import mivodor.mobile.SocketBuilder

class Builder(private val protector: IProtectSocket) : SocketBuilder {

    override fun new_(): mivodor.mobile.Socket {
        return Socket(protector)
    }

}
