/*
 * Wraps a list of ActivityData lines, each with its own detail list.
 */
package com.al.parenty.models

data class ExActivity(val lines: List<ActivityData>)
