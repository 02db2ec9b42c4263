// Stand-in for the Flutter engine's application class, which the host app brings; not rebuilt.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
