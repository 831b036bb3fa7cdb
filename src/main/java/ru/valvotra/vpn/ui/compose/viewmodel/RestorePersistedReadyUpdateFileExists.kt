package ru.valvotra.vpn.ui.compose.viewmodel

import java.io.File

/**
 * Whether the staged artifact is still present as a regular file.
 */
private fun stagedFileExists(staged: File): Boolean = staged.isFile
