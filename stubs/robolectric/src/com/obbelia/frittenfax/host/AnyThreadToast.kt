/*
 * Stand-in for the host (not part of the app): a Robolectric shadow of android.widget.Toast that
 * gives a toast made on a thread without a Looper the main Looper. In the app, code after
 * withContext(Dispatchers.IO) in a composition's scope resumes on the main thread; under the
 * Compose test rule its dispatcher resumes it on the IO thread, where Toast would fail. Recording
 * (ShadowToast.getTextOfLatestToast) stays Robolectric's. Used by tests through @Config(shadows).
 */
package com.obbelia.frittenfax.host

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @RealObject private lateinit var real: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {
        Shadow.invokeConstructor(
            Toast::class.java, real,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper()),
        )
    }
}
