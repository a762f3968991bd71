package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.send.DraftDocument

/** Number of pages in the document. */
fun countPages(doc: DraftDocument): Int = PageEdit.pageCount(doc.file)
