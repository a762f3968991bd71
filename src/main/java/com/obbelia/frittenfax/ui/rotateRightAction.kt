package com.obbelia.frittenfax.ui

/**
 * 1 means right; rotateLeftAction passes -1 for the opposite direction.
 */
fun rotateRightAction(onRotate: (Int, Int) -> Unit, pi: Int): () -> Unit = { onRotate(pi, 1) }
