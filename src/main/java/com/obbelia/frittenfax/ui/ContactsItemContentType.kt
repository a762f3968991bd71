/*
 * Adapts a per-contact content-type function to the index-based form a lazy list takes, by looking
 * up the contact at each index.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.ContactNumber

class ContactsItemContentType(
    private val contentType: (ContactNumber) -> Any?,
    private val items: List<ContactNumber>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
