/*
 * Stand-in for BigBone's Scope: a set of OAuth scope names, read from and written to the
 * space-separated form that Mastodon uses.
 */
package social.bigbone.api

class Scope private constructor(private val names: List<String>) {
    class Name(val name: String)

    object READ {
        val ACCOUNTS = Name("read:accounts")
    }

    fun contains(scope: Name) = scope.name in names

    override fun toString() = names.joinToString(" ")

    companion object {
        fun fromString(scope: String) = Scope(scope.split(' ').filter { it.isNotEmpty() }.distinct())
    }
}
