/*
 * The host app's part, as the tests and the example play it on Robolectric: its subclass of
 * ReceiveAccessTokenActivity (declared in src/test/AndroidManifest.xml for the redirect URI), a
 * way to run the library's database calls off the main thread, and the browser that follows the
 * authorization URL and hands the redirect to the activity.
 */
package org.solnevik.beringia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.solnevik.beringia.ReceiveAccessTokenActivity

class AccessTokenActivity : ReceiveAccessTokenActivity()

/** Runs [block] on another thread, as Room refuses queries on the main thread, and returns its result. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start() }.join()
    return result!!.getOrThrow()
}

/** Opens the authorization URL as the browser would and returns where the host redirects to. */
fun browse(url: String): String = offMain {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    check(connection.responseCode == 302) { "The host answered ${connection.responseCode}" }
    connection.getHeaderField("Location")
}

/** Starts the app's activity with the redirect and waits, for at most ten seconds, until its work is done. */
fun receiveRedirect(redirect: String): AccessTokenActivity {
    val activity = Robolectric.buildActivity(AccessTokenActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        .setup().get()
    val deadline = System.currentTimeMillis() + 10_000
    while (activity.lifecycleScope.coroutineContext.job.children.any { it.isActive } && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return activity
}
