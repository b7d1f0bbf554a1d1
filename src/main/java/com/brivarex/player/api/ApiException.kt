package com.brivarex.player.api

import java.io.IOException

/** IOException that carries a [status] code alongside its message. */
class ApiException(val status: Int, message: String) : IOException(message)
