/*
 * Instance-id service subclass that overrides nothing and keeps its base class behaviour.
 */
package showcase.android.fcm

import com.google.firebase.iid.FirebaseInstanceIdService

class ShowcaseFcmIdService : FirebaseInstanceIdService() {
}
