package ir.lannerel.manager

import android.app.Application
import androidx.work.Configuration

// WorkManager is initialized on demand from this configuration, so it also starts where no
// startup provider runs.
class SchoolApp : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
