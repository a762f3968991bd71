/*
 * Maps a list index to an item key by passing that index and its contact row to key.
 */
package com.obbelia.frittenfax.ui

internal class ContactKeyProvider(
    private val key: ((Int, ContactRow) -> Any),
    private val items: List<ContactRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
