/*
 * Draws the whole client in one scrolling column: a progress bar while the view model is busy, its
 * message, then either the sign-in forms or the signed-in screen. SignedIn reads lists and flags
 * from SchoolViewModel and chooses sections by role and by vm.can. A district user gets schools,
 * manager invitations and an overview, and the screen stops there. Other users get years, classes,
 * students, enrollments, records, the send queue and staff, plus a yearly promotion flow when they
 * may edit students. Chosen ids and form text live in remembered MutableStates that buttons hand
 * to view-model calls, most of them wrapped in vm.run.
 */
package ir.lannerel.manager

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * viewModel() returns the instance kept by the activity, so the ScreenTest lookup through
 * ViewModelProvider reaches this same object.
 */
@Composable
fun App(vm: SchoolViewModel = viewModel()) = MaterialTheme {
  Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
    if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(vm.message)
    if (vm.loggedIn) SignedIn(vm) else SignedOut(vm)
  }
}

@Composable
private fun SignedOut(vm: SchoolViewModel) {
  val labels = listOf("نشانی سرور", "نام کاربری", "گذرواژه", "نام", "نام مدرسه", "کد دعوت")
  val fields = remember { labels.map { mutableStateOf("") } }
  labels.forEachIndexed { i, label -> Field(label, fields[i]) }
  // Destructuring takes the first five values by their position in labels; the sixth field is read
  // as fields[5] only when its button is pressed.
  val (url, username, password, name, school) = fields.map { it.value }
  val account = arrayOf("username" to username, "password" to password)
  Row {
    Button({ vm.authenticate(url, obj(*account), false) }) { Text("ورود") }
    // Every button spreads account, so all three bodies carry the same username and password. Only
    // this button passes register = true and only the next passes accept = true.
    Button({ vm.authenticate(url, obj("name" to name, "school" to school, *account), true) }) { Text("ثبت مدرسه") }
    Button({ vm.authenticate(url, obj("code" to fields[5].value, "name" to name, *account), false, accept = true) }) { Text("پذیرش دعوت") }
  }
}

@Composable
private fun SignedIn(vm: SchoolViewModel) {
  Text("${vm.me.optJSONObject("user")?.optString("name")} — ${vm.role}")
  if (vm.offline) Text("— آفلاین —")
  Row {
    Button({ vm.run { vm.refresh() } }) { Text("به‌روزرسانی") }
    Button({ vm.run { vm.clearLocalData() } }) { Text("حذف اطلاعات محلی") }
    Button(vm::logout) { Text("خروج") }
  }
  Section("دعوت‌ها", vm.invitations.map { it.line("code", "role", "school", "used") })
  // The return below ends the screen here, so a district user never sees the year, class and
  // student sections that follow.
  if (vm.role == "district") {
    Section("مدارس", vm.districtSchools.map { it.line("name", "students") })
    Form("دعوت مدیر", "نام مدرسه") { vm.create("access/invitations", obj("role" to "manager", "school" to it[0])) }
    Button({ vm.run { vm.districtOverview = JSONObject(vm.repo.request("district/overview")) } }) { Text("نمای کلی") }
    if (vm.districtOverview.length() > 0) Text(vm.districtOverview.line("schools", "students", "classes"))
    return
  }
  // Falls back to the id itself, so an enrollment whose class is not in vm.classes shows its raw
  // class_id.
  val name = { list: List<JSONObject>, id: String -> list.find { it.optString("id") == id }?.optString("name") ?: id }
  val enrollment = { it: JSONObject -> "${name(vm.students, it.optString("student_id"))} — ${name(vm.classes, it.optString("class_id"))} ${it.optString("status")}" }
  val (year, student, klass, enrolled, role) = List(5) { remember { mutableStateOf<String?>(null) } }
  Section("سال‌ها", vm.years.map { it.optString("name") })
  if (vm.can("classes")) Form("افزودن سال", "نام") { vm.create("years", obj("name" to it[0])) }
  Section("کلاس‌ها", vm.classes.map { "${it.optString("name")} (${name(vm.years, it.optString("year_id"))})" })
  if (vm.can("classes")) Form("افزودن کلاس", "نام", content = { Pick(vm.years.named(), year) }) { vm.create("classes", obj("name" to it[0], "year_id" to year.value)) }
  val history = remember { mutableStateOf<JSONObject?>(null) }
  // The index given to onClick points back into vm.students, since the lines were mapped from that
  // list in the same order.
  Section("دانش‌آموزان", vm.students.map { it.optString("name") }) { vm.run { vm.loadStudentHistory(vm.students[it], history) } }
  history.value?.let { h ->
    Section("سابقه", h.getJSONArray("enrollments").objects().map(enrollment) + h.getJSONArray("records").objects().map { it.line("kind", "value") })
  }
  if (vm.can("students")) {
    Form("افزودن دانش‌آموز", "نام") { vm.create("students", obj("name" to it[0])) }
    Form("افزودن ثبت‌نام", content = { Pick(vm.students.named(), student); Pick(vm.classes.named(), klass) }) {
      vm.create("enrollments", obj("student_id" to student.value, "class_id" to klass.value))
    }
  }
  Section("ثبت‌نام‌ها", vm.enrollments.map(enrollment))
  Section("سوابق", vm.records.map { it.line("enrollment_id", "kind", "value") })
  if (vm.can("reports") || vm.role == "teacher") Form("ثبت حضور یا نمره", "نوع", "مقدار", content = { Pick(vm.enrollments.map { it.optString("id") to enrollment(it) }, enrolled) }) {
    // A new random request_id is made on each press, so two presses make two distinct records.
    vm.record(obj("request_id" to "${UUID.randomUUID()}", "enrollment_id" to enrolled.value, "kind" to it[0], "value" to it[1]))
  }
  Section("صف ارسال", vm.pending.map { "${it.id.take(8)} ${it.error}" })
  Section("کارکنان", vm.staff.map { it.line("name", "role") })
  if (vm.role == "manager") {
    val permissions = remember { mutableStateOf(setOf<String>()) }
    // The permission chips toggle: tapping one already in the set removes it and tapping any other
    // adds it. The set is sent as a JSON array next to the chosen role.
    Form("دعوت", content = {
      Pick(listOf("deputy", "teacher", "student").map { it to it }, role)
      Pick(listOf("classes", "students", "staff", "reports").map { it to it }, { it in permissions.value }) { permissions.value = permissions.value.let { p -> if (it in p) p - it else p + it } }
    }) { vm.create("access/invitations", obj("role" to role.value, "permissions" to JSONArray(permissions.value))) }
    Text(vm.accessSummary.line("staff", "students", "invitations"))
  }
  if (!vm.can("students")) return
  val source = remember { mutableStateOf<String?>(null) }
  val target = remember { mutableStateOf("") }
  // Maps an enrollment id to its (action, target class id) pair; an entry appears only after one
  // of that row's chips is tapped.
  val choices = remember { mutableStateOf(mapOf<String, Pair<String, String>>()) }
  val preview = remember { mutableStateOf<JSONObject?>(null) }
  Text("ارتقای سالانه", style = MaterialTheme.typography.titleMedium)
  Pick(vm.classes.named(), source)
  Pick(vm.years.named(), { it == target.value }) { target.value = it }
  // optString never returns null, so while source is null no enrollment matches and no rows are
  // drawn.
  vm.enrollments.filter { it.optString("class_id") == source.value && it.optString("status") == "active" }.forEach { e ->
    val id = e.optString("id")
    // Untouched rows show promote as chosen and no class picked, without writing that default into
    // choices.
    val choice = choices.value[id] ?: ("promote" to "")
    Text(name(vm.students, e.optString("student_id")))
    Pick(listOf("promote", "repeat", "graduate").map { it to it }, { it == choice.first }) { choices.value += id to (it to choice.second) }
    // Only classes of the target year are offered; changing the target does not clear class ids
    // already chosen.
    Pick(vm.classes.filter { it.optString("year_id") == target.value }.named(), { it == choice.second }) { choices.value += id to (choice.first to it) }
  }
  Button({ vm.run { vm.yearPromotionPreview(source, choices, target, preview) } }) { Text("پیش‌نمایش") }
  // The confirm button exists only while a preview is held; the tests expect commitYearPromotion
  // to set preview back to null.
  preview.value?.let { body -> Button({ vm.run { vm.commitYearPromotion(body, preview) } }) { Text("تأیید ارتقا") } }
}

private fun List<JSONObject>.named() = map { it.optString("id") to it.optString("name") }
/**
 * Joins key: value pairs with the Arabic comma, so keys name and students give "name: A، students:
 * 3". opt yields null for a missing key, which prints as null.
 */
private fun JSONObject.line(vararg keys: String) = keys.joinToString("، ") { "$it: ${opt(it)}" }

@Composable
private fun Field(label: String, state: MutableState<String>) = OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })

// A titled list, hidden while empty; with onClick each item is a button.
@Composable
private fun Section(title: String, lines: List<String>, onClick: ((Int) -> Unit)? = null) {
  if (lines.isEmpty()) return
  Text(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
  lines.forEachIndexed { i, line -> if (onClick == null) Text(line) else Button({ onClick(i) }) { Text(line) } }
}

// A row of chips to pick (id to label) from.
@Composable
private fun Pick(items: List<Pair<String, String>>, selected: (String) -> Boolean, onPick: (String) -> Unit) =
  Row(Modifier.horizontalScroll(rememberScrollState())) { items.forEach { (id, label) -> FilterChip(selected(id), { onPick(id) }, { Text(label) }) } }

@Composable
private fun Pick(items: List<Pair<String, String>>, state: MutableState<String?>) = Pick(items, { it == state.value }) { state.value = it }

// A short form: its text fields, what content adds, and a button that hands on the fields' values.
@Composable
private fun Form(button: String, vararg labels: String, content: @Composable () -> Unit = {}, submit: (List<String>) -> Unit) {
  // The fields are remembered per call site and never reset, so their text stays after submit.
  // submit gets the values in label order, so the record form reads them as it[0] and it[1].
  val fields = remember { labels.map { mutableStateOf("") } }
  labels.forEachIndexed { i, label -> Field(label, fields[i]) }
  content()
  Button({ submit(fields.map { it.value }) }) { Text(button) }
}
