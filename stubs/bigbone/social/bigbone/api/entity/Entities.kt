/*
 * Stand-ins for the BigBone entities this library reads, with the fields it reads.
 */
package social.bigbone.api.entity

data class Token(val accessToken: String, val scope: String, val createdAt: Long)

data class Application(
    val name: String,
    val website: String?,
    val clientId: String? = null,
    val clientSecret: String? = null
)

data class Account(val acct: String)
