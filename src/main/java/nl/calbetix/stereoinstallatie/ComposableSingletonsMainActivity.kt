/*
 * Holds fixed composable lambdas as single shared instances on one object, each built once when
 * the object initializes and reused wherever it is passed as content. appContent renders the whole
 * app, and the rest supply Dutch text for a radio search, a free-slot hint, a rename title, a
 * station-name label and save and cancel buttons.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMainActivityKt {
    @JvmField
    val appContent: @Composable () -> Unit = @Composable {
        StereoInstallatieApp()
    }

    @JvmField
    val searchPlaceholder: @Composable () -> Unit = @Composable {
        Text("Naam of zoekwoord")
    }

    @JvmField
    val radioSearch: @Composable ColumnScope.() -> Unit = @Composable {
        Text("Zoek radiostation", fontSize = 22.sp, color = White)
        // Passes the shared searchPlaceholder instance rather than a new lambda.
        OutlinedTextField("", {}, placeholder = searchPlaceholder, modifier = Modifier.fillMaxWidth())
    }

    @JvmField
    val freeSlotHint: @Composable RowScope.() -> Unit = @Composable {
        // Gold at 85% alpha sets the hint slightly dimmer than full Gold.
        Text(
            "Vrij slot – tik om op te slaan",
            color = Gold.copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
    }

    @JvmField
    val renameTitle: @Composable () -> Unit = @Composable {
        Text("Naam favoriet wijzigen")
    }

    @JvmField
    val stationNameLabel: @Composable () -> Unit = @Composable {
        Text("Stationsnaam")
    }

    @JvmField
    val saveButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Opslaan")
    }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Annuleren")
    }
}
