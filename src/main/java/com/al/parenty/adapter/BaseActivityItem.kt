/*
 * Common supertype that lets headers and rows share one ActivityAdapter list.
 */
package com.al.parenty.adapter

open class BaseActivityItem {
}
