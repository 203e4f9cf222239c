/*
 * Tracks one user action: it counts requests started and still open, counts navigations, and
 * collects error events, then turns all of it into one JSON event when the action finishes. The
 * register and complete methods change the counters before toJson reads them. toJson does not
 * reset any state, so each call reports the current totals.
 */
package com.dynatrace.agent.useraction

import com.dynatrace.agent.util.HexGenerator
import com.dynatrace.agent.view.ErrorSummaryAccumulator
import org.json.JSONObject

class InternalUserAction(
    val startTime: Long,
    val type: Type,
    val customName: String? = null,
    val isApiReported: Boolean = false,
    val interactionFields: JSONObject? = null
) {
    /**
     * Random hex identifier written as user_action.instance_id, which other actions can reference
     * as interrupter or interrupted id.
     */
    val instanceId = HexGenerator.generateRandomHex(8)

    var requestCount = 0
        private set

    /**
     * Open requests only, while requestCount keeps the total: two registrations and one completion
     * give requestCount 2 and this 1.
     */
    var pendingRequestCount = 0
        private set

    var navigationCount = 0
        private set

    val errorSummary = ErrorSummaryAccumulator()

    // region signal update

    internal fun registerPendingRequest() {
        requestCount++
        pendingRequestCount++
    }

    internal fun completePendingRequest() {
        // Keeps the count from going below zero when a completion arrives without a matching
        // registration.
        if (pendingRequestCount <= 0) return
        pendingRequestCount--
    }

    internal fun registerNavigation() {
        navigationCount++
    }

    // region error signal

    internal fun incorporateEvent(json: JSONObject) {
        errorSummary.incorporateEvent(json)
    }

    // endregion error signal


    // region finish user action

    internal fun toJson(
        completeReason: CompleteReason,
        endTime: Long,
        interruptedByInstanceId: String? = null,
        interruptedInstanceId: String? = null
    ): JSONObject {
        // Duration is endTime minus startTime, so start 1000 and end 1450 give 450; a negative
        // value is not prevented.
        val json = JSONObject()
            .put("start_time", startTime)
            .put("duration", endTime - startTime)
            .put("characteristics.has_user_action", true)
            .put("user_action.instance_id", instanceId)
            .put("user_action.type", type.type)
            .put("user_action.complete_reason", completeReason.reason)
            .put("user_action.requests.count", requestCount)
            .put("user_action.requests.pending_request_count", pendingRequestCount)
            .put("user_action.navigation_count", navigationCount)

        if (customName != null) {
            json.put("user_action.custom_name", customName)
        }

        if (isApiReported) {
            json.put("characteristics.is_api_reported", true)
        }

        if (interruptedByInstanceId != null) {
            json.put("user_action.interrupted_by_instance_id", interruptedByInstanceId)
        }

        if (interruptedInstanceId != null) {
            json.put("user_action.interrupted_instance_id", interruptedInstanceId)
        }

        // The accumulator writes its own error keys into the same object.
        errorSummary.writeTo(json)

        // Copies only these three keys, each only if present, so missing keys are left out rather
        // than written as null.
        interactionFields?.let {
            json.copyIfPresent(it, "interaction.type")
            json.copyIfPresent(it, "ui_element.detected_name")
            json.copyIfPresent(it, "ui_element.name_origin")
        }
        return json
    }

    private fun JSONObject.copyIfPresent(source: JSONObject, key: String) {
        if (source.has(key)) put(key, source.get(key))
    }

    // endregion finish user action

    enum class Type(val type: String) {
        API("api"),
        APP_START("app_start"),
        NAVIGATION("navigation"),
        SAME_VIEW("same_view")
    }

    enum class CompleteReason(val reason: String) {
        COMPLETED("completed"),
        COMPLETED_BY_API("completed_by_api"),
        TIMEOUT("timeout"),
        INTERRUPTED_BY_AUTOMATIC("interrupted_by_automatic"),
        INTERRUPTED_BY_API("interrupted_by_api"),
        BACKGROUND("background")
    }
}
