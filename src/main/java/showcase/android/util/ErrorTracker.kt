/*
 * Attaches the current user id and workspace id to the Sentry context, or removes them again;
 * isErrorTrackingEnabled returns true, so both calls always reach Sentry.
 */
package showcase.android.util

import io.sentry.Sentry
import io.sentry.event.UserBuilder

const val WORKSPACE_KEY = "workshop_id"

fun isErrorTrackingEnabled() = true

fun setUser(userId: String, workspaceId: String) {
    if (isErrorTrackingEnabled()) {
        Sentry.getContext().setUser(UserBuilder().setId(userId).build())
        Sentry.getContext().addExtra(WORKSPACE_KEY, workspaceId)
    }
}

fun clearUser() {
    if (isErrorTrackingEnabled()) {
        Sentry.getContext().removeExtra(WORKSPACE_KEY)
        Sentry.getContext().clearUser()
    }

}
