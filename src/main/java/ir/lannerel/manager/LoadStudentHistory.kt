/*
 * Fetches a student's history by id and stores the parsed JSON in the given state.
 */
package ir.lannerel.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun SchoolViewModel.loadStudentHistory(student: JSONObject, historyState: MutableState<JSONObject?>) { historyState.value = JSONObject(repo.request("students/"+student.getString("id")+"/history")) }
