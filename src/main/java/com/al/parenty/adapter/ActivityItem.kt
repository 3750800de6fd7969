/*
 * Row data; ActivityAdapter shows _in, _out and t, and never reads id.
 */
package com.al.parenty.adapter

class ActivityItem(var _in: String, var _out: String, var id: String, var t: String) : BaseActivityItem()
