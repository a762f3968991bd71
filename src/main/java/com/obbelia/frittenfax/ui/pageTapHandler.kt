/*
 * Builds the tap callback, which ignores the tap offset and opens the page only when it is not
 * marked deleted.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.ui.geometry.Offset

import com.obbelia.frittenfax.edit.EditPage

fun pageTapHandler(p: EditPage, onOpen: (Int) -> Unit, pageIndex: Int): (Offset) -> Unit = {
                                    if (!p.deleted) onOpen(pageIndex)
                                }
