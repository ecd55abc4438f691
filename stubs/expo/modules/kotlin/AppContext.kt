// Stand-in for Expo's AppContext: what a module reaches the app through.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
