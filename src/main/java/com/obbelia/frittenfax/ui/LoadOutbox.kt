package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.Outbox

/** Load all jobs from the outbox. */
internal fun loadOutbox(context: Context): List<FaxJob> = Outbox(context).all()
