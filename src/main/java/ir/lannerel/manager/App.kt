package ir.lannerel.manager

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val PASSWORD = "گذرواژه"

@Composable
fun App(vm: SchoolViewModel = viewModel()) = MaterialTheme {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (vm.message.isNotEmpty()) Text(vm.message, color = MaterialTheme.colorScheme.primary)
        if (vm.loggedIn) SignedIn(vm) else SignedOut(vm)
    }
}

@Composable
private fun SignedOut(vm: SchoolViewModel) {
    val labels = listOf("نشانی سرور", "نام کاربری", PASSWORD, "نام", "نام مدرسه", "کد دعوت")
    val fields = remember { labels.map { mutableStateOf("") } }
    labels.forEachIndexed { i, label -> Field(label, fields[i]) }
    val (url, username, password, name, school) = fields.map { it.value }
    val code = fields[5].value
    Row {
        Button({ vm.authenticate(url, obj("username" to username, "password" to password), register = false) }) { Text("ورود") }
        Button({ vm.authenticate(url, obj("name" to name, "username" to username, "password" to password, "school" to school), register = true) }) { Text("ثبت مدرسه") }
        Button({ vm.authenticate(url, obj("code" to code, "name" to name, "username" to username, "password" to password), register = false, accept = true) }) { Text("پذیرش دعوت") }
    }
}

@Composable
private fun SignedIn(vm: SchoolViewModel) {
    val user = vm.me.optJSONObject("user") ?: JSONObject()
    Text("${user.optString("name")} — ${vm.role}", style = MaterialTheme.typography.titleLarge)
    if (vm.offline) Text("آفلاین: داده‌ها از حافظهٔ محلی است", color = Color.Red)
    Row {
        Button({ vm.run { vm.refresh() } }) { Text("به‌روزرسانی") }
        Button({ vm.run { vm.clearLocalData() } }) { Text("حذف اطلاعات محلی") }
        Button(vm::logout) { Text("خروج") }
    }
    val invitation = { it: JSONObject -> "${it.optString("code")} ${it.optString("role")} ${it.optString("school")} ${if (it.optBoolean("used")) "استفاده‌شده" else "آزاد"}" }
    if (vm.role == "district") {
        Section("مدارس", vm.districtSchools.map { "${it.optString("name")}: ${it.optInt("students")} دانش‌آموز" })
        Section("دعوت‌ها", vm.invitations.map(invitation))
        Form("دعوت مدیر", "نام مدرسه") { vm.create("access/invitations", obj("role" to "manager", "school" to it[0])) }
        Button({ vm.run { vm.districtOverview = JSONObject(vm.repo.request("district/overview")) } }) { Text("نمای کلی") }
        vm.districtOverview.takeIf { it.length() > 0 }?.let { Text("مدرسه: ${it.optInt("schools")}، دانش‌آموز: ${it.optInt("students")}، کلاس: ${it.optInt("classes")}") }
        return
    }
    val name = { list: List<JSONObject>, id: String -> list.find { it.optString("id") == id }?.optString("name") ?: id }
    val enrollment = { it: JSONObject -> "${name(vm.students, it.optString("student_id"))} — ${name(vm.classes, it.optString("class_id"))}" }
    Section("سال‌ها", vm.years.map { it.optString("name") })
    if (vm.can("classes")) Form("افزودن سال", "نام") { vm.create("years", obj("name" to it[0])) }
    Section("کلاس‌ها", vm.classes.map { "${it.optString("name")} (${name(vm.years, it.optString("year_id"))})" })
    val year = remember { mutableStateOf<String?>(null) }
    if (vm.can("classes")) Form("افزودن کلاس", "نام", content = { Pick(vm.years.named(), year) }) { vm.create("classes", obj("name" to it[0], "year_id" to year.value)) }
    val history = remember { mutableStateOf<JSONObject?>(null) }
    Section("دانش‌آموزان", vm.students.map { it.optString("name") }) { i -> vm.run { vm.loadStudentHistory(vm.students[i], history) } }
    history.value?.let { h ->
        Section("سابقهٔ ${h.getJSONObject("student").optString("name")}", h.getJSONArray("enrollments").objects().map { "${enrollment(it)}: ${it.optString("status")}" } +
            h.getJSONArray("records").objects().map { "${it.optString("kind")}: ${it.optString("value")}" })
    }
    if (vm.can("students")) Form("افزودن دانش‌آموز", "نام") { vm.create("students", obj("name" to it[0])) }
    Section("ثبت‌نام‌ها", vm.enrollments.map { "${enrollment(it)}: ${it.optString("status")}" })
    val student = remember { mutableStateOf<String?>(null) }
    val klass = remember { mutableStateOf<String?>(null) }
    if (vm.can("students")) Form("افزودن ثبت‌نام", content = { Pick(vm.students.named(), student); Pick(vm.classes.named(), klass) }) {
        vm.create("enrollments", obj("student_id" to student.value, "class_id" to klass.value))
    }
    Section("سوابق", vm.records.map { r -> "${vm.enrollments.find { it.optString("id") == r.optString("enrollment_id") }?.let(enrollment) ?: r.optString("enrollment_id")}: ${r.optString("kind")} ${r.optString("value")}" })
    val target = remember { mutableStateOf<String?>(null) }
    if (vm.can("reports") || vm.role == "teacher") Form("ثبت حضور یا نمره", "نوع", "مقدار", content = { Pick(vm.enrollments.map { it.optString("id") to enrollment(it) }, target) }) {
        vm.record(obj("request_id" to UUID.randomUUID().toString(), "enrollment_id" to target.value, "kind" to it[0], "value" to it[1]))
    }
    Section("صف ارسال", vm.pending.map { "${it.id.take(8)} ${it.error.ifEmpty { "در انتظار" }}" })
    Section("کارکنان", vm.staff.map { "${it.optString("name")} (${it.optString("role")})" })
    if (vm.role == "manager") {
        Section("دعوت‌ها", vm.invitations.map(invitation))
        val role = remember { mutableStateOf<String?>("teacher") }
        val permissions = remember { mutableStateOf(setOf<String>()) }
        Form("دعوت", content = {
            Pick(listOf("deputy", "teacher", "student").map { it to it }, role)
            Pick(listOf("classes", "students", "staff", "reports").map { it to it }, { it in permissions.value }) { permissions.value = permissions.value.let { p -> if (it in p) p - it else p + it } }
        }) { vm.create("access/invitations", obj("role" to role.value, "permissions" to JSONArray(permissions.value))) }
        Text("کارکنان: ${vm.accessSummary.optInt("staff")}، دانش‌آموزان: ${vm.accessSummary.optInt("students")}، دعوت‌ها: ${vm.accessSummary.optInt("invitations")}")
    }
    if (vm.can("students")) Promotion(vm, name)
}

@Composable
private fun Promotion(vm: SchoolViewModel, name: (List<JSONObject>, String) -> String) {
    val source = remember { mutableStateOf<String?>(null) }
    val target = remember { mutableStateOf("") }
    val choices = remember { mutableStateOf(mapOf<String, Pair<String, String>>()) }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    Text("ارتقای سالانه", style = MaterialTheme.typography.titleMedium)
    Pick(vm.classes.named(), source)
    Pick(vm.years.named(), { it == target.value }) { target.value = it }
    vm.enrollments.filter { it.optString("class_id") == source.value && it.optString("status") == "active" }.forEach { e ->
        val id = e.optString("id")
        val choice = choices.value[id] ?: ("promote" to "")
        Text(name(vm.students, e.optString("student_id")))
        Pick(listOf("promote" to "ارتقا", "repeat" to "تکرار", "graduate" to "فارغ‌التحصیل"), { it == choice.first }) { choices.value += id to (it to choice.second) }
        Pick(vm.classes.filter { it.optString("year_id") == target.value }.named(), { it == choice.second }) { choices.value += id to (choice.first to it) }
    }
    Row {
        Button({ vm.run { vm.yearPromotionPreview(source, choices, target, preview) } }) { Text("پیش‌نمایش") }
        preview.value?.let { body -> Button({ vm.run { vm.commitYearPromotion(body, preview) } }) { Text("تأیید ارتقا") } }
    }
}

private fun List<JSONObject>.named() = map { it.optString("id") to it.optString("name") }

@Composable
private fun Field(label: String, state: MutableState<String>) = OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
    visualTransformation = if (label == PASSWORD) PasswordVisualTransformation() else VisualTransformation.None)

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
    val fields = remember { labels.map { mutableStateOf("") } }
    labels.forEachIndexed { i, label -> Field(label, fields[i]) }
    content()
    Button({ submit(fields.map { it.value }) }) { Text(button) }
}
