/*
 * Returns the contact numbers ContactsSource loads for the given context, with no further
 * processing.
 */
package com.obbelia.frittenfax.ui

import android.content.Context

import com.obbelia.frittenfax.data.ContactNumber
import com.obbelia.frittenfax.data.ContactsSource

internal fun loadContacts(context: Context): List<ContactNumber> = ContactsSource.load(context)
