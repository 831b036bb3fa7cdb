/*
 * Opens the privacy policy and the licence agreement one after the other, each driven by its own
 * boolean state. The test checks that each modal appears, that its last point can be scrolled into
 * view, and that the close button removes it. The two flags start false, so nothing is shown until
 * the test sets them.
 */
package ru.valvotra.vpn.ui.compose.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class LegalOverlaysTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun privacyAndLicenceOpenScrollToTheEndAndClose() {
        var privacy by mutableStateOf(false)
        var licence by mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            PrivacyPolicyModal(visible = privacy, onClose = { privacy = false })
            LicenseAgreementModal(visible = licence, onClose = { licence = false })
        }
        // With both flags false, neither modal puts any of its text into the tree.
        rule.onNodeWithText("Общие положения").assertDoesNotExist()

        privacy = true
        rule.onNodeWithText(Strings.tosCommonPoint1).assertIsDisplayed()
        // The last point lies below the fold on an 891dp-high screen, so scrolling to it shows
        // that the whole text is laid out and reachable.
        rule.onNodeWithText(Strings.tosUserRightsContact, useUnmergedTree = true).performScrollTo().assertIsDisplayed()
        // The close button calls onClose, which clears the flag; waitForIdle then lets the modal
        // leave before its absence is checked.
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(Strings.tosCommonPoint1).assertDoesNotExist()

        licence = true
        rule.onNodeWithText("ПУБЛИЧНАЯ ОФЕРТА").assertIsDisplayed()
        // This line is near the end of the offer and is found in the unmerged tree, then scrolled
        // into view.
        rule.onNodeWithText("За убытки, связанные с недоступностью ПО по причине обновлений.", useUnmergedTree = true)
            .performScrollTo().assertIsDisplayed()
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("ПУБЛИЧНАЯ ОФЕРТА").assertDoesNotExist()
    }
}
