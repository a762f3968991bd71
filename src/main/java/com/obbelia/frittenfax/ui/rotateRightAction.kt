/*
 * Makes a callback that asks onRotate to turn page pageIndex by +1.
 */
package com.obbelia.frittenfax.ui

fun rotateRightAction(onRotate: (Int, Int) -> Unit, pageIndex: Int): () -> Unit = { onRotate(pageIndex, 1) }
