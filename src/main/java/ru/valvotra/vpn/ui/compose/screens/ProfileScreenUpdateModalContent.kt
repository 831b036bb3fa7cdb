/*
 * Composes the update modal as a full-screen dimmed backdrop holding an inner box that renders
 * UpdateModalContent from updateInfo and downloadState. A backdrop tap closes the modal by setting
 * showUpdateModal to false, but only outside the downloading and installing states, while the
 * content's close, download and install callbacks go to that state and to the view model. Both
 * boxes are built directly through the composer: each node is started, given its measure policy,
 * locals, key hash and modifier, and then ended. Every group, marker and node that is opened must
 * be closed in reverse order, or the slot table is left unbalanced.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.ui.compose.components.update.UpdateModalContent
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

internal class ProfileScreenUpdateModalContent(
    private val downloadState: DownloadState,
    private val showUpdateModal: MutableState<Boolean>,
    private val updateInfo: UpdateInfo,
    private val vpnViewModel: VpnViewModel,
) : (AnimatedVisibilityScope, Composer, Int) -> Unit {

    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(-2098220174, changed, -1, "ru.valvotra.vpn.ui.compose.screens.ProfileScreen.<anonymous>.<anonymous> (ProfileScreen.kt:235)")
        }
        // Fills the available space with black at 80 percent opacity, dimming whatever lies behind
        // the modal.
        val modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f))
        composer.startReplaceGroup(3125269)
        // Remembered with no key, so the backdrop's interaction source is created once and
        // survives recomposition.
        var rememberedSource = composer.rememberedValue()
        if (rememberedSource === Composer.Empty) {
            rememberedSource = MutableInteractionSource()
            composer.updateRememberedValue(rememberedSource)
        }
        val interactionSource = rememberedSource as MutableInteractionSource
        composer.endReplaceGroup()
        composer.startReplaceGroup(3128800)
        // The dismiss lambda captures the download state by value, so it is rebuilt whenever that
        // state or the modal state object changes; an old lambda would judge taps by a stale
        // state.
        val dismissChanged = composer.changed(downloadState) or composer.changed(showUpdateModal)
        val state = downloadState
        val modalState = showUpdateModal
        var rememberedDismiss = composer.rememberedValue()
        if (dismissChanged || rememberedDismiss === Composer.Empty) {
            rememberedDismiss = {
                // The modal stays open while an update is downloading or installing
                if (!listOf(DownloadState.DOWNLOADING, DownloadState.INSTALLING).contains(state)) {
                    modalState.value = false
                }
            }
            composer.updateRememberedValue(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.endReplaceGroup()
        // indication = null drops the ripple, so the backdrop takes taps without visual feedback.
        val overlayModifier = modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onDismiss)
        val center = Alignment.Center
        val info = updateInfo
        val currentDownloadState = downloadState
        val currentModalState = showUpdateModal
        val model = vpnViewModel
        sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        // Centers the content box in the backdrop; false keeps the backdrop's minimum size from
        // being forced on the child, so the inner box can size to its content.
        val measurePolicy = maybeCachedBoxMeasurePolicy(center, false)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash = composer.compoundKeyHash
        val compositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier = composer.materializeModifier(overlayModifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        // Creates a new layout node on first insertion and reuses the existing one on later
        // passes; in both cases the updater below writes its properties.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(compositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is kept in a slot and applied to the node only on insertion or when it
        // differs from the stored value, which avoids redundant writes.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materializedModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        // A plain Modifier lets the inner box wrap its content instead of filling the backdrop.
        val contentModifier = Modifier
        composer.startReplaceGroup(-31549708)
        var rememberedContentSource = composer.rememberedValue()
        // This source is separate from the backdrop's, so presses on the content are not reported
        // as backdrop interactions.
        if (rememberedContentSource === Composer.Empty) {
            rememberedContentSource = MutableInteractionSource()
            composer.updateRememberedValue(rememberedContentSource)
        }
        val contentInteractionSource = rememberedContentSource as MutableInteractionSource
        composer.endReplaceGroup()
        composer.startReplaceGroup(-31545713)
        var rememberedNoOp = composer.rememberedValue()
        if (rememberedNoOp === Composer.Empty) {
            // Consumes taps on the modal so they don't reach the dismissing overlay
            rememberedNoOp = {}
            composer.updateRememberedValue(rememberedNoOp)
        }
        val onContentClick = rememberedNoOp as () -> Unit
        composer.endReplaceGroup()
        val clickableContentModifier = contentModifier.clickable(interactionSource = contentInteractionSource, indication = null, onClick = onContentClick)
        sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        // TopStart places the modal content at the inner box's corner, while the outer policy
        // centers the inner box itself.
        val contentMeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val contentCompositeKeyHash = composer.compoundKeyHash
        val contentCompositionLocalMap = composer.currentCompositionLocalMap
        val materializedContentModifier = composer.materializeModifier(clickableContentModifier)
        val contentConstructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(contentConstructor)
        } else {
            composer.useNode()
        }
        val contentUpdater = Updater<ComposeUiNode>(composer)
        contentUpdater.set(contentMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        contentUpdater.set(contentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setContentCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != contentCompositeKeyHash) {
            composer.updateRememberedValue(contentCompositeKeyHash)
            composer.apply(contentCompositeKeyHash, setContentCompositeKeyHash)
        }
        contentUpdater.set(materializedContentModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        // These fields are read from the updateInfo held since this object was built, so newer
        // data needs a new ProfileScreenUpdateModalContent.
        val version = info.version
        val releaseNotes = info.releaseNotes
        val apkUrl = info.apkUrl
        val downloadProgress = info.downloadProgress
        composer.startReplaceGroup(-1833512473)
        // Unlike the backdrop tap, onClose sets the state to false without checking the download
        // state.
        val closeChanged = composer.changed(currentModalState)
        var rememberedClose = composer.rememberedValue()
        if (closeChanged || rememberedClose === Composer.Empty) {
            rememberedClose = { currentModalState.value = false }
            composer.updateRememberedValue(rememberedClose)
        }
        val onClose = rememberedClose as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1833510273)
        // Rebuilt when the view model instance or updateInfo changes, because the lambda captures
        // both and reads info.version when it starts a download.
        val downloadChanged = composer.changedInstance(model) or composer.changed(info)
        var rememberedDownload = composer.rememberedValue()
        if (downloadChanged || rememberedDownload === Composer.Empty) {
            rememberedDownload = { url: String -> model.downloadUpdate(url, info.version) }
            composer.updateRememberedValue(rememberedDownload)
        }
        val onDownload = rememberedDownload as (String) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1833505460)
        // Keyed only on the view model instance, because the install lambda captures nothing else.
        val installChanged = composer.changedInstance(model)
        var rememberedInstall = composer.rememberedValue()
        if (installChanged || rememberedInstall === Composer.Empty) {
            rememberedInstall = { model.installUpdate() }
            composer.updateRememberedValue(rememberedInstall)
        }
        val onInstall = rememberedInstall as () -> Unit
        composer.endReplaceGroup()
        // With zero change bits, UpdateModalContent compares each argument itself instead of
        // treating any as unchanged.
        UpdateModalContent(version, releaseNotes, apkUrl, currentDownloadState, downloadProgress, onClose, onDownload,
            onInstall, info.lastError, composer, 0, 0)
        // Closes in reverse order: the inner Box content marker, the inner node, the inner node,
        // layout and Box markers, the outer content marker, then the outer node and its three
        // markers; dropping or reordering any end unbalances the composer's group stack.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
