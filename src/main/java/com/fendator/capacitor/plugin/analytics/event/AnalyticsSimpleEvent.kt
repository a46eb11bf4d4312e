/*
 * Value holder for one analytics event's name, URL, description and category.
 */
package com.fendator.capacitor.plugin.analytics.event

data class AnalyticsSimpleEvent(
  val name: String,
  val url: String,
  val description: String,
  val category: String
)
