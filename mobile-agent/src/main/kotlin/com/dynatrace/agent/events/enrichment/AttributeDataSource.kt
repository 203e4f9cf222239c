/*
 * Carries the application id, agent version, metrics providers and API-reported flag together as
 * one value with generated equality.
 */
package com.dynatrace.agent.events.enrichment

import com.dynatrace.agent.metrics.AggregatedMetricsProviders

internal data class AttributeDataSource(
    val applicationId: String,
    val agentVersion: String,
    val aggregatedMetricsProviders: AggregatedMetricsProviders,
    val isApiReported: Boolean,
)
