package ir.lannerel.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

// Sends the owner's queue in order; a refused record stays with its error, no network retries later.
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val repo = Repository(applicationContext)
    // Only the current owner's items, in the order the dao returns them.
    for (item in repo.dao.pending(repo.vault.get("owner"))) {
      try {
        // Queued payloads are sealed and must be opened with the same vault key.
        repo.request("records", JSONObject(repo.vault.open(item.payload)))
        repo.dao.remove(item.id)
      } catch (error: ApiError) {
        repo.dao.put(item.copy(error = error.message.orEmpty()))
      } catch (error: Exception) {
        return Result.retry()
      }
    }
    return Result.success()
  }
}
