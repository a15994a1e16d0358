/*
 * Holds one shared GpsParams, DeviceParams and NetworkParams instance, each created once on first
 * access.
 */
package com.valvinor.content.content

import com.valvinor.content.content.bean.DeviceParams
import com.valvinor.content.content.bean.GpsParams
import com.valvinor.content.content.bean.NetworkParams

object ContentInitial {
    val gpsParams = GpsParams()
    val deviceParams = DeviceParams()
    val networkParams = NetworkParams()
}
