package ir.lannerel.manager

import android.app.Application
import androidx.work.Configuration

// WorkManager starts on demand from this configuration.
class SchoolApp : Application(), Configuration.Provider {
  /**
   * A default configuration, built anew on each read.
   */
  override val workManagerConfiguration get() = Configuration.Builder().build()
}
