/*
 * Defines the five app tabs, each pairing a Dutch display title with a filled Material icon for
 * the navigation UI.
 */
package nl.calbetix.stereoinstallatie

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes entries and ordinal, so reordering shifts any index-based tab
 * selection.
 */
enum class AppTab(val title: String, val icon: ImageVector) {
    /**
     * START is declared first, so it has ordinal 0 and is entries[0], the first tab in any
     * index-based list.
     */
    START("Start", Icons.Filled.Home),
    RADIO("Radio", Icons.Filled.Radio),
    FAVORIETEN("Favorieten", Icons.Filled.Favorite),
    VERSTERKER("Versterker", Icons.Filled.Speaker),
    BRONNEN("Bronnen", Icons.Filled.Apps),
}
