package nl.calbetix.stereoinstallatie

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Each field is one shared lambda instance, so the same content object is passed on every use
 * instead of a new one.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMainActivityKt {
    @JvmField
    val lambda765157560: @Composable () -> Unit = @Composable {
        StereoInstallatieApp()
    }

    @JvmField
    val lambda221794986: @Composable () -> Unit = @Composable {
        Text("Naam of zoekwoord")
    }

    /**
     * A 22sp White heading above a full-width field that shows the placeholder lambda above.
     */
    @JvmField
    val lambda1212834769: @Composable ColumnScope.() -> Unit = @Composable {
        Text("Zoek radiostation", fontSize = 22.sp, color = White)
        OutlinedTextField("", {}, placeholder = lambda221794986, modifier = Modifier.fillMaxWidth())
    }

    @JvmField
    val lambda1905064313: @Composable RowScope.() -> Unit = @Composable {
        // Hint for an empty slot; alpha 0.85 keeps it slightly dimmer than solid Gold.
        Text(
            "Vrij slot – tik om op te slaan",
            color = Gold.copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
    }

    @JvmField
    val lambda1427993021: @Composable () -> Unit = @Composable {
        Text("Naam favoriet wijzigen")
    }

    @JvmField
    val lambda513786126: @Composable () -> Unit = @Composable {
        Text("Stationsnaam")
    }

    @JvmField
    val lambda500597770: @Composable RowScope.() -> Unit = @Composable {
        Text("Opslaan")
    }

    @JvmField
    val lambda402322808: @Composable RowScope.() -> Unit = @Composable {
        Text("Annuleren")
    }
}
