// Replacement for Gojek Courier's QoS: the MQTT quality of service of a subscription.
package com.gojek.courier

enum class QoS(val value: Int) {
    ZERO(0),
    ONE(1),
    TWO(2)
}
