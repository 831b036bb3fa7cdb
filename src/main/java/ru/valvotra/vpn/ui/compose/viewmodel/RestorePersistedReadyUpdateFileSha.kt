/*
 * Computes the staged file's SHA-256 through PreInstallVerifier; the result may be null.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import java.io.File

import ru.valvotra.vpn.updater.PreInstallVerifier

internal fun stagedFileSha(staged: File): String? = PreInstallVerifier.fileSha256(staged)
