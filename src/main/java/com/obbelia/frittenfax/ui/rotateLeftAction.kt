package com.obbelia.frittenfax.ui

/**
 * -1 means left; rotateRightAction passes 1 for the opposite direction.
 */
fun rotateLeftAction(onRotate: (Int, Int) -> Unit, pi: Int): () -> Unit = { onRotate(pi, -1) }
