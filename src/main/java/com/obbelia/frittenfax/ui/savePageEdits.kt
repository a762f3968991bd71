/*
 * Writes the edited pages to out with PageEdit.export and returns its Int result.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.send.DraftDocument

import java.io.File

/**
 * toList() gives export a separate list, so later changes to the state list do not change what it
 * receives.
 */
fun savePageEdits(doc: DraftDocument, pages: SnapshotStateList<EditPage>, out: File, signature: (String) -> Bitmap): Int = PageEdit.export(doc.file, pages.toList(), out, signature)
