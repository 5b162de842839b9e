/*
 * Runs the view model against a local stub server under Robolectric, with one server per test
 * class. Helpers wrap each view-model call in await, so every assertion sees the finished job.
 * school() builds a new account with one year, class, student and enrollment, and most tests start
 * from it.
 */
package ir.lannerel.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.ClassRule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts stubs/server.py on a free port for a test class and ends it afterwards.
class Server : ExternalResource() {
  private lateinit var process: Process
  lateinit var url: String
  override fun before() {
    process = ProcessBuilder("python3", "stubs/server.py", "0", "district:secret").redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // readLine waits for the server's first line of output, and the last space-separated word of
    // that line is taken as the port.
    url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
  }
  override fun after() = process.destroy()
}

// Runs the main looper until the view model's job is done.
fun SchoolViewModel.await() = apply { while (busy) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }

// WorkManager's network callback stays with the first test that used it, so the sync test runs first (by name).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SchoolTest {
  companion object { @ClassRule @JvmField val server = Server() }
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Makes a new view model on each call and waits until its first job ends. All of them read the
   * same stored settings, which the owner checks below rely on.
   */
  private fun vm() = SchoolViewModel(app).await()
  private fun SchoolViewModel.go(block: suspend () -> Unit) = apply { run(block); await() }
  private fun SchoolViewModel.add(path: String, vararg pairs: Pair<String, Any?>) = apply { create(path, obj(*pairs)); await() }
  /**
   * Random usernames give each call a new account unless pairs override username.
   */
  private fun SchoolViewModel.auth(vararg pairs: Pair<String, String>, register: Boolean = false, accept: Boolean = false) =
    apply { authenticate(server.url, obj("name" to "N", "username" to "${Math.random()}", "password" to "pw", *pairs), register, accept); await() }
  private fun SchoolViewModel.mark(enrollment: String) = apply { record(obj("request_id" to "${Math.random()}", "enrollment_id" to enrollment, "kind" to "mark", "value" to "20")); await() }
  private fun SchoolViewModel.invite(vararg pairs: Pair<String, String>) = add("access/invitations", *pairs).invitations.last().getString("code")
  /**
   * Reads the cache entry stored under owner + "years", which is null when none exists.
   */
  private fun SchoolViewModel.cached(owner: String = repo.vault.get("owner")) = runBlocking { repo.dao.cached(owner + "years") }
  private val JSONObject.id get() = getString("id")

  // A new manager's school with a year, a class and an enrolled student.
  private fun school() = vm().auth("school" to "S", register = true).add("years", "name" to "1404").apply {
    add("classes", "name" to "A", "year_id" to years[0].id).add("students", "name" to "Ali")
    add("enrollments", "student_id" to students[0].id, "class_id" to classes[0].id)
  }

  @Test fun firstQueuedRecordsAreSealedAndSentOnceOnline() {
    val vm = school().mark("unknown")
    vm.mark(vm.enrollments[0].id)
    // Both marks stay queued, and since the payloads are sealed the word mark never appears in
    // them.
    assertEquals(2, vm.pending.size); assertFalse(vm.pending.any { it.payload.contains("mark") })
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build())
    // Runs up to 300 rounds of at least 50 ms each while any queued item still has an empty error,
    // meaning it has been neither sent nor refused.
    repeat(300) { if (runBlocking { vm.repo.dao.pending(vm.repo.vault.get("owner")) }.any { it.error == "" }) vm.go { Thread.sleep(50) } }
    vm.go { vm.refresh() }
    // The valid mark reached the server, while the mark for an unknown enrollment stays queued
    // with the server's error.
    assertEquals("mark", vm.records.single().getString("kind")); assertEquals("unknown enrollments", vm.pending.single().error)
  }

  @Test fun guardsRolesAndSignOut() {
    val vm = school()
    val code = vm.invite("role" to "teacher")
    val owner = vm.repo.vault.get("owner")
    vm.mark("unknown").logout(); vm.await()
    // Logout with a record still queued leaves the user signed in.
    assertTrue(vm.loggedIn)
    // A new view model cannot accept an invitation while the earlier account's data is still kept;
    // only the start of the message is checked.
    assertTrue(vm().auth("code" to code, accept = true).message.startsWith("پیش از پذیرش"))
    vm().auth("school" to "S", register = true)
    // Registering another school in that state leaves the stored owner unchanged.
    assertEquals(owner, vm.repo.vault.get("owner"))
    vm.go { vm.clearLocalData() }
    // clearLocalData removes the token, the owner's cache entry and that owner's queue.
    assertEquals("", vm.repo.vault.get("token")); assertNull(vm.cached(owner)); assertTrue(runBlocking { vm.repo.dao.pending(owner) }.isEmpty())
    val teacher = vm().auth("code" to code, accept = true)
    assertEquals(listOf("teacher", 1, 1, 0), listOf(teacher.role, teacher.classes.size, teacher.enrollments.size, teacher.staff.size))
    runBlocking { teacher.repo.request("auth/logout", JSONObject()) }
    // After the session ends on the server side, refresh signs the view model out and drops the
    // cache.
    assertFalse(teacher.go { teacher.refresh() }.loggedIn); assertNull(teacher.cached())
    val refused = vm().auth("username" to "nobody")
    assertFalse(refused.loggedIn); assertEquals("wrong username or password", refused.message)
  }

  @Test fun offlineFromTheSealedCacheFor12Hours() {
    val vault = school().repo.vault
    assertFalse(vm().cached()!!.payload.contains("1404"))
    // ServerSocket(0) takes a free port and closes it at once, so the stored url points to a port
    // where nothing listens.
    vault.put("url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
    assertTrue(vm().let { it.offline && it.years.single().getString("name") == "1404" })
    // 43_200_001 ms is 12 hours plus 1 ms, just past the limit named in the test; the message then
    // mentions 12.
    vault.put("verified_at", "${System.currentTimeMillis() - 43_200_001}")
    assertTrue(vm().message.contains("۱۲"))
  }

  @Test fun promotionAndHistory() {
    val vm = school().add("years", "name" to "1405").apply { add("classes", "name" to "B", "year_id" to years[1].id) }
    val ali = vm.enrollments[0].id
    val source = mutableStateOf<String?>(vm.classes[0].id); val target = mutableStateOf(vm.years[1].id)
    val choices = mutableStateOf(mapOf<String, Pair<String, String>>()); val preview = mutableStateOf<JSONObject?>(null)
    val send = { vm.go { vm.yearPromotionPreview(source, choices, target, preview) }.message }
    assertEquals("unknown classes", send()) // no choice: promote, with a null target
    choices.value = mapOf(ali to ("promote" to vm.classes[1].id))
    send()
    assertEquals(ali, preview.value!!.getJSONArray("items").objects().single().getString("enrollment_id"))
    vm.go { vm.commitYearPromotion(preview.value!!, preview) }
    // Commit clears preview; the old enrollment is now promoted and a second, active enrollment
    // follows it.
    assertNull(preview.value); assertEquals(listOf("promoted", "active"), vm.enrollments.map { it.getString("status") })
    assertTrue(send().startsWith("0 ")) // neither the promoted enrollment nor one of another class
    val history = mutableStateOf<JSONObject?>(null)
    vm.go { vm.loadStudentHistory(vm.students[0], history) }
    assertEquals(2, history.value!!.getJSONArray("enrollments").length())
  }

  @Test fun schoolsOfADistrict() {
    val district = arrayOf("username" to "district", "password" to "secret")
    // The district invites school North, a new account accepts that code, and a second district
    // sign-in then lists exactly one school.
    vm().auth("code" to vm().auth(*district).invite("school" to "North"), accept = true)
    val d = vm().auth(*district)
    d.go { d.districtOverview = JSONObject(d.repo.request("district/overview")) }
    assertEquals("North", d.districtSchools.single().getString("name")); assertEquals(1, d.districtOverview.getInt("schools"))
  }
}
