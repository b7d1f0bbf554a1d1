/*
 * Outgoing and incoming track gains, each from 0 to 1, during a crossfade.
 */
package com.brivarex.player.sound

data class FadeVolumes(val outgoing: Float, val incoming: Float)
