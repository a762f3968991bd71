package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.ContactNumber

// Default content type for contact rows: none.
object ContactsItemNoContentType : (ContactNumber) -> Any? {
    /**
     * Returning null puts every contact row in one shared content type.
     */
    override fun invoke(contactNumber: ContactNumber): Any? {
        return null
    }
}
