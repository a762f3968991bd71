/*
 * Delegates pairing to Companion.client.pair, returning its PairResult unchanged.
 */
package com.obbelia.frittenfax.companion

internal suspend fun pairWithClient(
    offer: PairOffer,
    id: ByteArray,
    name: String,
): PairResult =
    Companion.client.pair(offer, id, name)
