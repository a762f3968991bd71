package com.obbelia.frittenfax.fritzbox

import com.obbelia.frittenfax.data.UserTextException

/** Fehler beim Zugriff auf die Faxablage der Box, mit dem Text [resId] für den Nutzer. */
class FaxboxException(resId: Int, cause: Throwable? = null) :
    UserTextException(resId, message = "faxbox: ${cause?.message}", cause = cause)
