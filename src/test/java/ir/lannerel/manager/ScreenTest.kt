/*
 * Drives the real activity through the Compose test rule against the stub server. It checks that
 * the window is secure and that a plain http url is refused, then registers a school and adds a
 * year through the visible forms.
 */
package ir.lannerel.manager

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
  companion object { @ClassRule @JvmField val server = Server() }
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()
  /**
   * [0] picks the first match, since labels repeat once the user is signed in; the first name
   * field is then the one in the year form.
   */
  private fun type(label: String, text: String) = compose.onAllNodesWithText(label)[0].performTextReplacement(text)
  private fun tap(label: String) {
    compose.onNodeWithText(label).performClick()
    // Waits for the activity's view-model job to finish, then for Compose to settle.
    ViewModelProvider(compose.activity)[SchoolViewModel::class.java].await(); compose.waitForIdle()
  }

  @Test fun startsSecureRegistersASchoolAndAddsAYear() {
    assertTrue(compose.activity.window.attributes.flags and FLAG_SECURE != 0)
    type("نشانی سرور", "http://example.com"); tap("ورود")
    compose.onNodeWithText("نشانی HTTPS معتبر وارد کنید").assertExists()
    listOf("نشانی سرور" to server.url, "نام کاربری" to "${Math.random()}", "گذرواژه" to "pw", "نام" to "M", "نام مدرسه" to "S").forEach { (label, text) -> type(label, text) }
    tap("ثبت مدرسه")
    type("نام", "1404"); tap("افزودن سال")
    compose.onNodeWithText("سال‌ها").assertExists()
  }
}
