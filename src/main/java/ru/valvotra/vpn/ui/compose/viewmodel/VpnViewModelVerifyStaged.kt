package ru.valvotra.vpn.ui.compose.viewmodel

import java.io.File

import ru.valvotra.vpn.updater.PreInstallVerifier

/**
 * Проверяет staged-APK против ожидаемого подписанного SHA перед установкой.
 */
internal fun verifyStagedUpdate(staged: File, signedSha: String): PreInstallVerifier.Outcome =
	PreInstallVerifier.verify(staged, signedSha)
