package com.obbelia.frittenfax.ui

import android.content.Context

import com.obbelia.frittenfax.data.ContactsSource

/** Reads the phone's contact numbers via ContactsSource, mapping each to a [ContactRow]. */
fun loadPhoneContacts(ctx: Context): List<ContactRow> =
    ContactsSource
        .load(ctx)
        .map { ContactRow(it.name, it.number, it.typeLabel, it.isFax) }
