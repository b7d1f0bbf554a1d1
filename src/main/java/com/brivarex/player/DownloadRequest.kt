/*
 * Adapts the API into a function from a download ticket and start offset to an OkHttp request.
 */
package com.brivarex.player

import com.brivarex.player.api.DownloadTicket
import com.brivarex.player.api.PlayerApi

import okhttp3.Request

class DownloadRequest(private val api: PlayerApi) : (DownloadTicket, Long) -> Request {
    override fun invoke(ticket: DownloadTicket, start: Long): Request =
        api.downloadRequest(ticket, start)
}
