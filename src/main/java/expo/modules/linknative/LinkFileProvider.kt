/*
 * An empty FileProvider subclass; all content-URI behavior is inherited from androidx.
 */
package expo.modules.linknative

import androidx.core.content.FileProvider

class LinkFileProvider : FileProvider()
