package com.obbelia.frittenfax.data

/**
 * Fehler mit einem übersetzbaren Text: [resId] ist die String-Ressource, [args] ihre
 * Formatargumente; [message] ist der technische Text fürs Log.
 */
open class UserTextException(
    val resId: Int,
    val args: List<Any> = emptyList(),
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
