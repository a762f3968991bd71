/*
 * Has the same parameters and body as proceedAfterConfirmOne: a callback passing every argument to
 * proceed. The state holders are passed, so proceed reads their current contents when the callback
 * runs, while viaApp and context are fixed when it is built.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailJob

fun proceedAfterConfirmTwo(
    kind: MailConfirm,
    confirm: MutableState<MailConfirm>,
    job: MutableState<MailJob>,
    small: MutableState<Boolean>,
    protect: MutableState<Boolean>,
    viaApp: Boolean,
    context: Context,
    merge: MutableState<Boolean>,
    mergeName: MutableState<String>,
    password: MutableState<String>
): () -> Unit = {
    proceed(
        kind, confirm, job, small, protect, viaApp, context, merge, mergeName, password
    )
}
