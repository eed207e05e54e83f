package com.belsator.vpn

import kotlinx.coroutines.flow.MutableStateFlow

enum class Status { OFF, CONNECTING, ON }

/** Состояние VPN: пишет SubVpnService, показывает экран. */
object VpnState {
    val status = MutableStateFlow(Status.OFF)
    val error = MutableStateFlow<String?>(null)

    /** SystemClock.elapsedRealtime() of the moment the VPN came up. */
    @Volatile
    var connectedAt = 0L
}
