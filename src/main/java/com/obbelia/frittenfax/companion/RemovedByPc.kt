package com.obbelia.frittenfax.companion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The name of the PC that last removed this phone's pairing, if any. */
internal val removedByPc: Flow<String?> = dataStore.data.map { it[Companion.REMOVED_BY_PC] }
