// Replacement for Gojek Courier's Message (Courier is not served): a received payload.
package com.gojek.courier

sealed class Message {
    class Bytes(val value: ByteArray) : Message()
}
