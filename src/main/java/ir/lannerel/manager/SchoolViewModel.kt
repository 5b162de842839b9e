/*
 * Holds a school-management client's screen state as Compose-observable fields and runs every
 * action through one guarded coroutine runner. Signing in stores the server address, token and
 * owner id in the vault, then clears the view and reloads. Refresh loads the current user first
 * and then only the lists that the role and permissions allow, mixing cache-backed reads with
 * direct requests. Queued local records belong to an owner id, so accepting an invitation,
 * switching accounts and logging out are refused while the relevant queue still holds entries.
 */
package ir.lannerel.manager

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

class SchoolViewModel(app: Application) : AndroidViewModel(app) {
  val repo = Repository(app)
  /**
   * Starts as logged in when the vault holds a non-blank token, and the init block then reloads
   * through run.
   */
  var loggedIn by mutableStateOf(!repo.vault.get("token").isBlank())
  var busy by mutableStateOf(false)
  var message by mutableStateOf("")
  var offline by mutableStateOf(false)
  var me by mutableStateOf(JSONObject())
  var years by mutableStateOf(listOf<JSONObject>())
  var classes by mutableStateOf(listOf<JSONObject>())
  var enrollments by mutableStateOf(listOf<JSONObject>())
  var staff by mutableStateOf(listOf<JSONObject>())
  var students by mutableStateOf(listOf<JSONObject>())
  var records by mutableStateOf(listOf<JSONObject>())
  var pending by mutableStateOf(listOf<Pending>())
  var invitations by mutableStateOf(listOf<JSONObject>())
  var districtSchools by mutableStateOf(listOf<JSONObject>())
  var districtOverview by mutableStateOf(JSONObject())
  var accessSummary by mutableStateOf(JSONObject())
  init { if (loggedIn) run { refresh() } }

  val role get() = me.optJSONObject("user")?.optString("role").orEmpty()
  /**
   * Managers pass every check, deputies pass only names listed in the permissions array, and all
   * other roles pass none. For example, a deputy with ["staff"] gets can("staff") true and
   * can("reports") false.
   */
  fun can(permission: String) = when (role) { "manager" -> true; "deputy" -> me.optJSONArray("permissions")?.let { array -> (0 until array.length()).any { array.optString(it) == permission } } == true; else -> false }
  /**
   * A call made while busy is true is dropped, not queued, so an action started during the initial
   * refresh does nothing.
   */
  fun run(block: suspend () -> Unit) {
    if (busy) return
    viewModelScope.launch {
      busy = true; message = ""
      // A 401 clears the view and the cache and sets loggedIn to false. Any failure shows its
      // message, or a fixed fallback text when it has none.
      try { block() } catch (e: Exception) { if (e is ApiError && e.status == 401) { loggedIn = false; clearView(); repo.dao.clearCache() }; message = e.message ?: "ارتباط برقرار نشد" } finally { busy = false }
    }
  }

  fun clearView() { me = JSONObject(); years = listOf(); classes = listOf(); enrollments = listOf(); staff = listOf(); students = listOf(); records = listOf(); districtSchools = listOf(); districtOverview = JSONObject(); invitations = listOf(); accessSummary = JSONObject(); pending = listOf() }
  // Marks the view as offline once any response was served from the local cache
  private suspend fun read(path: String): String { val (text, cached) = repo.cached(path); offline = offline || cached; return text }

  suspend fun refresh() {
    // Reset first, because read only ORs in cache hits, so the flag reflects this refresh alone.
    offline = false
    me = JSONObject(read("me"))
    // The district role returns early with only the school list and invitations, both fetched
    // without the cache.
    if (role == "district") { districtOverview = JSONObject(); districtSchools = JSONArray(repo.request("district/schools")).objects(); invitations = JSONArray(repo.request("access/invitations")).objects(); return }
    years = JSONArray(read("years")).objects()
    // Teachers and students get classes, enrollments and records whatever their permissions, but
    // the students list needs the permission.
    if (can("classes") || role in listOf("teacher", "student")) classes = JSONArray(read("classes")).objects()
    if (can("students") || role in listOf("teacher", "student")) enrollments = JSONArray(read("enrollments")).objects()
    if (can("staff")) staff = JSONArray(read("staff")).objects()
    if (can("students")) students = JSONArray(read("students")).objects()
    if (can("reports") || role in listOf("teacher", "student")) records = JSONArray(read("records")).objects()
    pending = repo.dao.pending(repo.vault.get("owner"))
    if (role == "manager") { invitations = JSONArray(repo.request("access/invitations")).objects(); accessSummary = JSONObject(repo.request("access/summary")) }
  }

  fun authenticate(url: String, body: JSONObject, register: Boolean, accept: Boolean = false) = run {
    // Checked before any network call, against the queue of the currently stored owner.
    if (accept && repo.dao.pending(repo.vault.get("owner")).isNotEmpty()) throw IllegalArgumentException("پیش از پذیرش مسئولیت، ثبت‌های محلی قبلی را ارسال یا با تأیید خودتان حذف کنید")
    val uri = URI(url)
    // Plain http is only accepted for local development hosts
    require(uri.scheme == "https" || (uri.scheme == "http" && uri.host in listOf("10.0.2.2", "localhost", "127.0.0.1"))) { "نشانی HTTPS معتبر وارد کنید" }
    repo.vault.put("url", url.trimEnd('/') + "/")
    val path = if (accept) "auth/accept-invitation" else if (register) "auth/register" else "auth/login"
    val result = JSONObject(repo.request(path, body, authenticated = false))
    val newOwner = result.getJSONObject("user").getString("id")
    val previousOwner = repo.vault.get("owner")
    // Raised after the server accepted the credentials, so the stored token and owner stay those
    // of the previous account.
    if (previousOwner.isNotBlank() && previousOwner != newOwner && repo.dao.pending(previousOwner).isNotEmpty()) throw IllegalArgumentException("برای حفظ ثبت‌های ارسال‌نشده، ابتدا با حساب قبلی وارد شوید")
    // Re-signing in as the same user keeps the cached data.
    if (previousOwner != newOwner) repo.dao.clearCache()
    repo.vault.put("token", result.getString("token"))
    repo.vault.put("owner", newOwner)
    clearView(); loggedIn = true; Repository.schedule(getApplication()); refresh()
  }

  /**
   * The success message is set only after both the request and the reload succeed.
   */
  fun create(path: String, body: JSONObject) = run { repo.request(path, body); refresh(); message = "با موفقیت ثبت شد" }
  /**
   * Only enqueues the record locally and makes no network call.
   */
  fun record(body: JSONObject) = run { repo.queue(body); pending = repo.dao.pending(repo.vault.get("owner")); message = "در صف ارسال ذخیره شد؛ وضعیت همگام‌سازی را بررسی کنید" }
  /**
   * A failed server logout is ignored, so local sign-out still happens offline, and the whole
   * vault, including the server address, is wiped.
   */
  fun logout() = run { if (repo.dao.pending(repo.vault.get("owner")).isNotEmpty()) throw IllegalArgumentException("ابتدا موارد در صف را ارسال یا حذف کنید"); runCatching { repo.request("auth/logout", JSONObject()) }; repo.dao.clearCache(); repo.vault.clear(); clearView(); loggedIn = false }
}
