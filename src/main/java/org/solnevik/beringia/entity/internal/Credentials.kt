/*
 * Holds an OAuth client's identifier and secret as one immutable value.
 */
package org.solnevik.beringia.entity.internal

data class Credentials(val clientId: String, val clientSecret: String)
