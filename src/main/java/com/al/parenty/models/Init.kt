/*
 * Bundles a user string, two string-keyed maps with untyped values, and AppProps.
 */
package com.al.parenty.models

data class Init(val user: String, val data: HashMap<String, Any>, val userCountry: HashMap<String, Any>, val props: AppProps)
