/*
 * Sends JSON requests to a server whose base URL and bearer token are read from Vault, keeps
 * per-owner copies of successful responses in the local database, and queues outgoing bodies for
 * background sync. The cached method calls request and falls back to the stored copy, while queue
 * saves a Pending row and then calls schedule so SyncWorker runs once a network is connected.
 */
package ir.lannerel.manager

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Retrofit

class Repository(val context: Context) {
    val vault: Vault = Vault(context)
    val dao: LocalDao = LocalDb.get(context).dao()

    /**
     * A new Retrofit instance is built on every call, so a changed "url" vault value applies to
     * the next request.
     */
    fun api(): Api = Retrofit.Builder()
        .baseUrl(vault.get("url").ifBlank { "https://localhost/" })
        .build()
        .create(Api::class.java)

    suspend fun request(
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        method: String = "POST"
    ): String = withContext(Dispatchers.IO) {
        val header = if (authenticated) "Bearer ${vault.get("token")}" else ""
        // A null body always means GET, whatever method says; with a body, only "PUT" selects put
        // and every other value posts.
        val response = if (body == null) {
            api().get(path, header)
        } else {
            val requestBody = body.toString().toRequestBody("application/json".toMediaType())
            if (method == "PUT") api().put(path, header, requestBody) else api().post(path, header, requestBody)
        }
        if (!response.isSuccessful) {
            val text = response.errorBody()?.string().orEmpty()
            // Uses the JSON "detail" field when the error body parses and has one; otherwise the
            // fallback carries the status code, such as 503.
            val message = try { JSONObject(text).get("detail").toString() } catch (_: Throwable) { "خطا در ارتباط (${response.code()})" }
            throw ApiError(response.code(), message)
        }
        response.body()?.string() ?: "{}"
    }

    suspend fun cached(path: String): Pair<String, Boolean> {
        val key = "${vault.get("owner")}$path"
        return try {
            val fresh = request(path)
            dao.cache(Cached(key, vault.seal(fresh)))
            vault.put("verified_at", System.currentTimeMillis().toString())
            fresh to false
        } catch (error: ApiError) {
            throw error
        } catch (error: Exception) {
            // The offline copy is only served within 12 hours of the last successful contact
            val elapsed = System.currentTimeMillis() - (vault.get("verified_at").toLongOrNull() ?: 0L)
            // A missing verified_at parses to 0, so elapsed equals the current time and falls
            // outside the range; a clock set back makes it negative.
            if (elapsed !in 0..43_200_000)
                throw Exception("برای دسترسی آفلاین، هر ۱۲ ساعت یک بار به سرور متصل شوید")
            // With no stored row, or if vault.open returns null, the original error is rethrown.
            dao.cached(key)?.payload?.let(vault::open)?.let { return it to true }
            throw error
        }
    }

    suspend fun queue(body: JSONObject) {
        val id = body.getString("request_id")
        dao.put(Pending(id, vault.get("owner"), vault.seal(body.toString())))
        schedule(context)
    }

    companion object {
        fun schedule(context: Context) {
            val work = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE chains this request after pending "school-sync" work instead of
            // dropping it.
            WorkManager.getInstance(context).enqueueUniqueWork("school-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        }
    }
}
