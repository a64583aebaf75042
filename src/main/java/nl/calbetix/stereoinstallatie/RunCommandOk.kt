package nl.calbetix.stereoinstallatie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Voert de actie binnen een coroutine uit en geeft het resultaat terug. */
internal suspend fun runCommandOk(action: () -> Boolean): Boolean = withContext(Dispatchers.IO) { action() }
