/*
 * Shows a non-cancelable rationale before the contacts permission request. Its only button hands
 * control back to MainActivity, which asks the system for the permission, so the host activity
 * must be a MainActivity or the cast in the click handler fails.
 */
package showcase.android.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import showcase.android.R
import showcase.android.ui.MainActivity

class ContactsPermissionRationale : DialogFragment() {

    companion object {
        fun showDialog(activity: MainActivity) {
            ContactsPermissionRationale().show(activity.supportFragmentManager, "ContactsPermissionRationale")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both the fragment and the dialog refuse cancellation, so the continue button is the only
        // way to dismiss it.
        isCancelable = false
        return AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.contacts_permission_title)
                .setMessage(R.string.contacts_permission_message)
                .setNegativeButton(R.string.general_continue) { _, _ -> (activity as MainActivity).requestContactsPermissionFromSystem() }
                .create()
    }
}
