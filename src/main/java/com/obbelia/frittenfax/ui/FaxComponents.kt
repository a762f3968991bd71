/*
 * Shared Compose building blocks that give the app's screens one look: a themed icon wrapper, a
 * rounded bordered card that becomes clickable only when given a handler, coloured status labels,
 * an empty-list placeholder, a width-capped centring container, a tappable icon row and
 * segmented-button colours. Every colour is read from MaterialTheme or the app's faxColors
 * extension at composition time, so all of them follow the active theme and none keeps state of
 * its own. The other icon-drawing helpers here go through FaxIcon, so its default tint rule
 * applies to them too.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.ui.theme.FaxIcons
import com.obbelia.frittenfax.ui.theme.faxColors

/** Ein Symbol aus [FaxIcons]; ohne [tint] in der aktuellen Inhaltsfarbe. */
@Composable
fun FaxIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Because tint defaults to LocalContentColor.current, an icon placed inside a Card, button or
    // coloured Text parent takes that parent's content colour unless a tint is passed explicitly.
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier, tint = tint)
}

/** Dokument-Symbol für „als PDF ansehen/drucken“. */
@Composable
fun PrintIcon() {
    // The icon is fixed at 20 dp and has a null description, so screen readers skip it; the
    // surrounding button or text must carry the accessible label.
    FaxIcon(FaxIcons.pdf, null, Modifier.size(20.dp))
}

/** Die Karte der App: abgerundet, dünner Rand; mit [onClick] antippbar. */
@Composable
fun FaxCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shape, colours and border are built once and passed to both Card calls below, so clickable
    // and static cards look the same.
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // Only the Card overload with onClick makes the whole card a click target with ripple; when no
    // handler is given, the plain overload is used and the card is not interactive at all.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, border = border, content = content)
    } else {
        Card(modifier = modifier, shape = shape, colors = colors, border = border, content = content)
    }
}

/** Farbe eines [StatusChip]. */
enum class ChipKind { INFO, SUCCESS, WARNING, ERROR }

/** Kleines farbiges Etikett für einen Zustand (gesendet, fehlgeschlagen, über PC …). */
@Composable
fun StatusChip(text: String, kind: ChipKind) {
    val fax = MaterialTheme.faxColors
    // Each kind maps to a background and text colour pair. WARNING uses the warning colour itself
    // as the background with onSurface text, while ERROR pairs errorContainer with the app's own
    // error colour. The when is exhaustive over the enum, so a new ChipKind needs a branch here.
    val (container, content) = when (kind) {
        ChipKind.INFO -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        ChipKind.SUCCESS -> fax.successContainer to fax.success
        ChipKind.WARNING -> fax.warning to MaterialTheme.colorScheme.onSurface
        ChipKind.ERROR -> MaterialTheme.colorScheme.errorContainer to fax.error
    }
    // clip comes before background so that the fill is rounded. padding comes after background so
    // that the fill extends under the padding. maxLines = 1 keeps the chip one line high when it
    // sits in a row next to a title.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(container)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/** Leere Liste: Symbol, Überschrift, Erklärung. */
@Composable
fun EmptyState(title: String, text: String, icon: ImageVector) {
    // The column spans the full width and centres the icon, title and text, with 8 dp between
    // them.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This draws a 64 dp circle in primaryContainer, with the 28 dp icon centred inside in the
        // matching onPrimaryContainer colour.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            FaxIcon(icon, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Hält den Inhalt auf breiten Bildschirmen mittig und höchstens 720 dp breit. */
@Composable
fun CenteredContent(content: @Composable () -> Unit) {
    // The outer Box takes all the space and puts its child at the top centre. On a 1000 dp wide
    // screen the inner box is 720 dp wide, with 140 dp free on each side. On a phone narrower than
    // 720 dp it uses the full width.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the 720 dp maximum is applied first and fillMaxSize
        // fills only up to that limit.
        Box(modifier = Modifier.widthIn(max = 720.dp).fillMaxSize()) {
            content()
        }
    }
}

/** Antippbare Zeile in einer Karte: Symbol, Titel, Untertitel. */
@Composable
fun ActionRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable is placed before padding, so the ripple and touch area cover the whole padded row
    // and not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FaxIcon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all the width left after the icon and the 16 dp spacer,
        // so long subtitles wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Segmented buttons in the app's colours: the chosen segment in the primary container. */
@Composable
fun faxSegmentedButtonColors(): SegmentedButtonColors = SegmentedButtonDefaults.colors(
    activeContainerColor = MaterialTheme.colorScheme.primaryContainer,
    activeContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
)
