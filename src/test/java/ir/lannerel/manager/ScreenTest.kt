package ir.lannerel.manager

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsSecureAndRefusesPlainHttpToAnotherHost() {
        assertTrue(compose.activity.window.attributes.flags and FLAG_SECURE != 0)
        compose.onNodeWithText("نشانی سرور").performTextInput("http://example.com")
        compose.onNodeWithText("ورود").performClick()
        compose.onNodeWithText("نشانی HTTPS معتبر وارد کنید").assertExists()
    }
}
