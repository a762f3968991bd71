package com.obbelia.frittenfax.widget

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.security.AppLock
import kotlinx.coroutines.runBlocking

/**
 * Dynamische App-Shortcuts fürs Long-Press-Menü des Launchers: bis zu zwei
 * Favoriten, beschriftet mit ihrem Titel.
 */
object Shortcuts {
    const val CATEGORY_FAX_RECIPIENT = "com.obbelia.frittenfax.category.FAX_RECIPIENT"
    const val EXTRA_NAME = "name"
    const val EXTRA_NUMBER = "number"

    private const val PREFIX = "fav_"
    // We push AT MOST this many favorites; the actual count is computed against
    // the system cap at call time so `pushDynamicShortcut()` doesn't throw.
    private const val MAX_FAVORITES = 2

    /** Most recently used first, ties by title (case-insensitive); at most [limit] entries. */
    fun pick(favorites: List<Recipient>, limit: Int = MAX_FAVORITES): List<Recipient> =
        favorites
            .sortedWith(compareByDescending<Recipient> { it.lastUsed }.thenBy { it.title.lowercase() })
            .take(limit)

    /**
     * Only digits and '+' are kept, so "+49 30 123" becomes "fav_+4930123"; numbers that differ
     * only in formatting share one id.
     */
    fun idOf(r: Recipient) = PREFIX + r.number.filter { it.isDigit() || it == '+' }

    /** Call from any entry point that needs the shortcut set brought up to date.
     *  When the app-lock settings hide senders, all dynamic shortcuts are
     *  removed instead, so recipient labels don't show on the launcher. */
    fun update(context: Context) {
        val app = context.applicationContext
        // Any failure, including loading the lock settings or the store, is swallowed, so callers
        // never fail over shortcuts.
        runCatching {
            // Blocks the calling thread until the lock settings are loaded.
            val hide = runBlocking {
                AppLock.load(app)
            }.hideSender
            if (hide) {
                ShortcutManagerCompat.removeAllDynamicShortcuts(app)
                // runCatching is inline, so this returns from update itself and nothing is pushed.
                return
            }
            // We use up to two slots and leave room for three static shortcuts;
            // if the device's cap is smaller, fewer (possibly zero) favorites fit.
            val cap = ShortcutManagerCompat.getMaxShortcutCountPerActivity(app).coerceAtLeast(1)
            // Example: a cap of 5 allows 2 favorites, 4 allows 1, and 3 or less allows 0, in which
            // case this call only removes stale shortcuts.
            val limit = MAX_FAVORITES.coerceAtMost((cap - 3).coerceAtLeast(0))
            val favorites = pick(RecipientStore(app).load().favorites(), limit)
            val validIds = favorites.map(::idOf).toSet()
            // Only ids with PREFIX count as stale, so dynamic shortcuts added elsewhere stay;
            // stale ones are removed before the new ones are pushed.
            val stale = ShortcutManagerCompat.getDynamicShortcuts(app)
                .map { it.id }
                .filter { it.startsWith(PREFIX) && it !in validIds }
            if (stale.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(app, stale)
            // Rank follows the order from pick, so the most recently used favorite gets rank 0.
            favorites.forEachIndexed { rank, r ->
                val title = app.getString(R.string.shortcut_fax_to, r.title)
                ShortcutManagerCompat.pushDynamicShortcut(
                    app,
                    ShortcutInfoCompat.Builder(app, idOf(r))
                        .setShortLabel(title)
                        .setLongLabel(title)
                        .setIcon(IconCompat.createWithResource(app, R.drawable.ic_shortcut_contact))
                        .setIntent(
                            Intent(app, MainActivity::class.java)
                                .setAction(MainActivity.ACTION_FAX_TO)
                                .putExtra(EXTRA_NUMBER, r.number)
                                .putExtra(EXTRA_NAME, r.name)
                        )
                        .setCategories(setOf(CATEGORY_FAX_RECIPIENT))
                        .setLongLived(true)
                        .setRank(rank)
                        .build(),
                )
            }
        }
        // No shortcut surface → never break favorites saving over it.
    }

    /** Which recipient a long-press shortcut launch refers to — by shortcut id. */
    fun recipientFor(context: Context, shortcutId: String?): Recipient? {
        if (shortcutId == null || !shortcutId.startsWith(PREFIX)) return null
        // Matches against ids recomputed from the stored favorites, so a recipient that is no
        // longer a favorite yields null.
        return RecipientStore(context.applicationContext).load().favorites()
            .firstOrNull { idOf(it) == shortcutId }
    }

    /** Removes all dynamic shortcuts immediately; failures are ignored. */
    fun removeAll(context: Context) {
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context.applicationContext) }
    }
}
