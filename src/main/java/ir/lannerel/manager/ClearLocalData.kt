/*
 * Empties pending, cache and vault storage, then clears the view state.
 */
package ir.lannerel.manager

internal suspend fun SchoolViewModel.clearLocalData() {
    repo.dao.clearPending()
    repo.dao.clearCache()
    repo.vault.clear()
    clearView()
    message = "اطلاعات محلی حذف شد"
}
