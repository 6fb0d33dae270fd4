/*
 * Formats debug lines for Timber as tag::method followed by the space-joined args, but
 * isLoggingEnabled returns false, so logD writes nothing.
 */
package showcase.android.util

import timber.log.Timber

fun isLoggingEnabled() = false

fun logD(tag: String, method: String, vararg args: String) {
    if (isLoggingEnabled()) {
        Timber.d("$tag::$method  ${args.joinToString(separator = " ")}")
    }
}
