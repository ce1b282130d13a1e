package com.lanvitec.pricechecker.data.settings

import kotlinx.serialization.Serializable

/**
 * Fields missing from stored data decode to these defaults instead of failing.
 */
@Serializable
data class NetworkShareSettings(
    val path: String = "smb://SERVER_IP/ShareName/",
    val username: String = "",
    val password: String = ""
)
