package com.jalteria.bcalculator.ui.home

import com.jalteria.bcalculator.History

/**
 * Once the count reaches maxNumHistories, the first entry from getHistories() is deleted before
 * inserting, so the stored count never grows past the cap.
 */
suspend fun HomeFragment.saveHistory(numHis: Int, history: History) {
    if (numHis == maxNumHistories) {
        db.historyDao().delete(getHistories()[0])
    }
    db.historyDao().insert(history)
}
