/*
 * Pairs a connection identifier with a flag marking a non-standard database.
 */
package org.solnevik.beringia.entity.internal

data class OAuthCallbackDetails(val connectionID: String, val nonStandardDatabase: Boolean)
