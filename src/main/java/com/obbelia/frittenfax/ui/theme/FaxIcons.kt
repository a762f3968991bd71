package com.obbelia.frittenfax.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Die Symbole der App an einer Stelle. Was die Material-Grundsymbole haben, kommt von dort; der
 * Rest ist hier als Linienzeichnung im 24er-Raster gezeichnet (die Farbe setzt FaxIcon).
 */
@Suppress("DEPRECATION")
object FaxIcons {
    val check: ImageVector get() = Icons.Filled.Check
    val phone: ImageVector get() = Icons.Filled.Phone
    val close: ImageVector get() = Icons.Filled.Close
    val send: ImageVector get() = Icons.Filled.Send
    val search: ImageVector get() = Icons.Filled.Search
    val share: ImageVector get() = Icons.Filled.Share
    val info: ImageVector get() = Icons.Filled.Info
    val star: ImageVector get() = Icons.Filled.Star
    val edit: ImageVector get() = Icons.Filled.Edit
    val mail: ImageVector get() = Icons.Filled.Email
    val people: ImageVector get() = Icons.Filled.Person
    val forward: ImageVector get() = Icons.Filled.ArrowForward

    val starBorder: ImageVector by lazy {
        lines("starBorder") {
            moveTo(12f, 3f); lineTo(14.6f, 8.6f); lineTo(20.6f, 9.2f); lineTo(16.1f, 13.3f)
            lineTo(17.4f, 19.3f); lineTo(12f, 16.2f); lineTo(6.6f, 19.3f); lineTo(7.9f, 13.3f)
            lineTo(3.4f, 9.2f); lineTo(9.4f, 8.6f); close()
        }
    }

    val clock: ImageVector by lazy {
        lines("clock") {
            circle(12f, 12f, 9f)
            moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15.5f, 14f)
        }
    }

    /** Uhr mit Rückwärtspfeil: wartet auf einen neuen Versuch. */
    val history: ImageVector by lazy {
        lines("history") {
            moveTo(4.5f, 9f); arcTo(8.5f, 8.5f, 0f, true, true, 3.5f, 12f)
            moveTo(2f, 8.5f); lineTo(4.5f, 9f); lineTo(5.5f, 6.5f)
            moveTo(12f, 7.5f); lineTo(12f, 12f); lineTo(15f, 14f)
        }
    }

    val router: ImageVector by lazy {
        lines("router") {
            moveTo(4f, 13f); lineTo(20f, 13f); lineTo(20f, 19f); lineTo(4f, 19f); close()
            moveTo(8f, 13f); lineTo(6f, 5f)
            moveTo(16f, 13f); lineTo(18f, 5f)
            moveTo(8f, 16f); lineTo(8.5f, 16f)
            moveTo(12f, 16f); lineTo(16f, 16f)
        }
    }

    val attach: ImageVector by lazy {
        lines("attach") {
            moveTo(15.5f, 7f); lineTo(15.5f, 16f)
            arcTo(3.5f, 3.5f, 0f, false, true, 8.5f, 16f); lineTo(8.5f, 6f)
            arcTo(2.5f, 2.5f, 0f, false, true, 13.5f, 6f); lineTo(13.5f, 15.5f)
            arcTo(1.5f, 1.5f, 0f, false, true, 10.5f, 15.5f); lineTo(10.5f, 8f)
        }
    }

    /** Ecken eines Blatts mit Scanlinie. */
    val scan: ImageVector by lazy {
        lines("scan") {
            moveTo(4f, 8f); lineTo(4f, 4f); lineTo(8f, 4f)
            moveTo(16f, 4f); lineTo(20f, 4f); lineTo(20f, 8f)
            moveTo(20f, 16f); lineTo(20f, 20f); lineTo(16f, 20f)
            moveTo(8f, 20f); lineTo(4f, 20f); lineTo(4f, 16f)
            moveTo(3f, 12f); lineTo(21f, 12f)
        }
    }

    val file: ImageVector by lazy {
        lines("file") {
            page()
        }
    }

    /** Blatt mit Textzeilen: ein Dokument zum Ausdrucken/Ansehen. */
    val pdf: ImageVector by lazy {
        lines("pdf") {
            page()
            moveTo(8.5f, 12f); lineTo(15.5f, 12f)
            moveTo(8.5f, 15f); lineTo(15.5f, 15f)
            moveTo(8.5f, 18f); lineTo(12.5f, 18f)
        }
    }

    val backspace: ImageVector by lazy {
        lines("backspace") {
            moveTo(8f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(8f, 19f); lineTo(2f, 12f); close()
            moveTo(11f, 9f); lineTo(17f, 15f)
            moveTo(17f, 9f); lineTo(11f, 15f)
        }
    }

    /** Hörer waagrecht nach unten: Auflegen. */
    val callEnd: ImageVector by lazy {
        lines("callEnd") {
            moveTo(3f, 15f); lineTo(3f, 12.5f)
            curveTo(7.5f, 8f, 16.5f, 8f, 21f, 12.5f); lineTo(21f, 15f)
            lineTo(16.5f, 15f); lineTo(16.5f, 12.5f)
            curveTo(13.5f, 11.3f, 10.5f, 11.3f, 7.5f, 12.5f); lineTo(7.5f, 15f); close()
        }
    }

    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx - r, cy)
        arcTo(r, r, 0f, true, true, cx + r, cy)
        arcTo(r, r, 0f, true, true, cx - r, cy)
        close()
    }

    private fun PathBuilder.page() {
        moveTo(6f, 3f); lineTo(14f, 3f); lineTo(19f, 8f); lineTo(19f, 21f); lineTo(6f, 21f); close()
        moveTo(14f, 3f); lineTo(14f, 8f); lineTo(19f, 8f)
    }

    private fun lines(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                pathBuilder = draw,
            )
            .build()
}
