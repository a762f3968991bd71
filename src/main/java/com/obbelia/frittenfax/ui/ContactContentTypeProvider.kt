/*
 * Reports a null content type for every contact row index.
 */
package com.obbelia.frittenfax.ui

internal class ContactContentTypeProvider(
    private val items: List<ContactRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
