/*
 * HomeFragment extension that removes every stored history row through the fragment's db history
 * DAO; being suspend, it must be called from a coroutine.
 */
package com.jalteria.bcalculator.ui.home

suspend fun HomeFragment.deleteAllHistories() {
    db.historyDao().deleteAll()
}
