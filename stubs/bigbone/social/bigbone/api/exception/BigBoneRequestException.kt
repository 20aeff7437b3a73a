/*
 * Stand-in for BigBone's exception for a request that the host refused or that failed.
 */
package social.bigbone.api.exception

class BigBoneRequestException(message: String, cause: Throwable? = null) : Exception(message, cause)
