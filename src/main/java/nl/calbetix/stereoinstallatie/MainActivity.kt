/*
 * Acts as the single entry point, handing the activity's whole window to the StereoInstallatieApp
 * composable through setContent when it is created.
 */
package nl.calbetix.stereoinstallatie

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            StereoInstallatieApp()
        }
    }
}
