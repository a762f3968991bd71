package com.obbelia.frittenfax.companion

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The name of the PC that last removed this phone's pairing, if any. */
internal val Context.removedByPc: Flow<String?> get() = dataStore.data.map { it[Companion.REMOVED_BY_PC] }
