/*
 * Marker entry that makes ActivityAdapter inflate and show a header row.
 */
package com.al.parenty.adapter

class ActivityHeader : BaseActivityItem()
