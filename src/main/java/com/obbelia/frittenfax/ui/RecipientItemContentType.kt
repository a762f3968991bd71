/*
 * Lets a per-recipient content-type function serve a lazy list by looking up the recipient at each
 * index.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.Recipient

class RecipientItemContentType(
    private val contentType: (Recipient) -> Any?,
    private val items: List<Recipient>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
