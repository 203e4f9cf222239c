/*
 * Separates a navigation signal from a web request that carries its start time.
 */
package com.dynatrace.agent.useraction

sealed class ActivitySignal {
    object Navigation : ActivitySignal()
    data class WebRequest(val startTime: Long) : ActivitySignal()
}
