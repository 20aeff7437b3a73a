/*
 * Thrown by the library when a connection, user or app token can't be had or verified.
 */
package org.solnevik.beringia

class BeringiaException(message: String, cause: Throwable? = null) : Exception(message, cause)
