package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.Recipient

// Default content type for recipient rows: none.
object RecipientItemNoContentType : (Recipient) -> Any? {
    /**
     * Returning null puts every recipient row in one shared content type.
     */
    override fun invoke(recipient: Recipient): Any? {
        return null
    }
}
