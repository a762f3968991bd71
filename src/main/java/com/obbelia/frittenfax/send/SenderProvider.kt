package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.demo.DemoFaxSender
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fritzbox.FritzCredentials

/** Liefert den Standard-Sender eines Box-Kontos: den Versand über die CAPI der Box, beim Demo-Zugang die Demo. */
object SenderProvider {
    var factory: (Context, FritzCredentials, FaxSettingsData) -> FaxSender = { context, credentials, settings ->
        if (DemoMode.isDemo(credentials)) DemoFaxSender() else BoxFaxSender(context, credentials.host, settings)
    }
}
