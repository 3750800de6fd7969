/*
 * Carries a single status string and nothing else.
 */
package com.al.parenty.models

data class Home(val status: String)
