/*
 * Stores OAuth authorization codes keyed by PKCE state in private SharedPreferences, then hands
 * them all back at once and removes them. The key prefix tells these codes apart from other
 * entries in the same file.
 */
package org.solnevik.beringia.internal

import android.content.Context
import androidx.core.content.edit
import kotlin.Pair

object Utils {
    private const val PREFS_FILENAME = "beringia_shared_prefs"
    private const val PENDING_CODE_KEY_PREFIX = "code_"

    fun storePendingCode(context: Context, code: String, pkceState: String) {
        val sp = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // A blank state is ignored, so no code is stored for it; the write is applied
        // asynchronously.
        if (pkceState.isNotBlank()) {
            sp.edit(commit = false) { putString("$PENDING_CODE_KEY_PREFIX$pkceState", code) }
        }
    }

    /**
     * retrievePendingCodes returns all pending auth codes along with their corresponding state
     * params, and clears them from SharedPrefs.
     */
    fun retrievePendingCodes(context: Context): List<Pair<String, String>> {
        val res: ArrayList<Pair<String, String>> = ArrayList()

        val sp = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        val codeEntries = sp.all.filterKeys { it.startsWith(PENDING_CODE_KEY_PREFIX) }
        for (codeEntry in codeEntries) {
            // A key such as "code_abc" yields the state "abc"; each pair is (state, code).
            val state = codeEntry.key.removePrefix(PENDING_CODE_KEY_PREFIX)
            res.add(Pair(state, codeEntry.value as String))
        }

        // delete all pending codes
        val editor = sp.edit()
        for (codeEntry in codeEntries) {
            editor.remove(codeEntry.key)
        }
        editor.apply()

        return res
    }

}
