/*
 * The single activity, which hosts the Compose App content in a window marked secure.
 */
package ir.lannerel.manager

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE also keeps the window out of screen recordings and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) // جلوگیری از اسکرین‌شات
        setContent { App() }
    }
}
