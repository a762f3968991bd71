/*
 * Installs tap detection in a pointer input block so that tapping a page opens the page at
 * pageIndex.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.obbelia.frittenfax.edit.EditPage

suspend fun PointerInputScope.pageTapGestures(p: EditPage, onOpen: (Int) -> Unit, pageIndex: Int) = detectTapGestures(onTap = pageTapHandler(p, onOpen, pageIndex))
