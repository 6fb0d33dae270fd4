/*
 * Subclasses FileProvider without adding any members, so it behaves exactly like FileProvider
 * under its own class name.
 */
package showcase.android.util

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
