/*
 * Holds one activity line: four integer values plus its ActivityDetail list.
 */
package com.al.parenty.models

data class ActivityData(val o: Int, val m: Int, val ta: Int, val tb: Int, val detail: List<ActivityDetail>)
