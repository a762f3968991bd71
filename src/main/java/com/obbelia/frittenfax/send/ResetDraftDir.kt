/*
 * Deletes the given directory together with everything beneath it, not just its files.
 */
package com.obbelia.frittenfax.send

import java.io.File

internal fun SendDraft.resetDraftDir(dir: File) {
    dir.deleteRecursively()
}
