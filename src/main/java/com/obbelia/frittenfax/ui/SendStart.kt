package com.obbelia.frittenfax.ui

/** What the Send screen does right when it opens; [NONE] opens it as it is. */
enum class SendStart { NONE }
