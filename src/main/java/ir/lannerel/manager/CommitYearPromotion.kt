/*
 * Commits a previewed year promotion, then clears the preview and refreshes.
 */
package ir.lannerel.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun SchoolViewModel.commitYearPromotion(body: JSONObject, previewState: MutableState<JSONObject?>) {
    // Parsing a string copy keeps the caller's body object free of the confirmed flag.
    repo.request("promotions/commit", JSONObject(body.toString()).put("confirmed", true)); previewState.value = null; refresh(); message = "ارتقا ثبت شد و سوابق گذشته حفظ شد"
}
