/*
 * Builds a promotion request from active enrollments in the selected source class and asks the
 * server to preview it. The request body is then kept as the preview state.
 */
package ir.lannerel.manager

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SchoolViewModel.yearPromotionPreview(
    sourceState: MutableState<String?>,
    choicesState: MutableState<Map<String, Pair<String, String>>>,
    targetState: MutableState<String>,
    previewState: MutableState<JSONObject?>
) {
    val items = JSONArray()
    // With no source class selected, nothing matches and items stay empty.
    enrollments.filter { it.optString("class_id") == sourceState.value && it.optString("status") == "active" }.forEach {
        // An enrollment with no choice defaults to promote with no target class.
        val choice = choicesState.value[it.getString("id")] ?: ("promote" to "")
        // A blank target class id is sent as null.
        items.put(obj("enrollment_id" to it.getString("id"), "action" to choice.first, "target_class_id" to choice.second.ifBlank { null }))
    }
    val body = obj("request_id" to UUID.randomUUID().toString(), "target_year_id" to targetState.value, "items" to items)
    val result = JSONObject(repo.request("promotions/preview", body))
    // The request body is stored, not the server's result.
    previewState.value = body
    message = "${result.getInt("count")} پرونده بررسی شد. وضعیت آموزشی را پیش از تأیید کنترل کنید."
}
