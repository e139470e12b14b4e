package com.jalteria.bcalculator.ui.home

import com.jalteria.bcalculator.History

/**
 * Once the count reaches maxNumHistories, the oldest stored entry (the last of getAll, which
 * lists the newest first) is deleted before inserting, so the stored count never grows past the
 * cap.
 */
suspend fun HomeFragment.saveHistory(numHis: Int, history: History) {
    if (numHis == maxNumHistories) {
        db.historyDao().delete(db.historyDao().getAll().last())
    }
    db.historyDao().insert(history)
}
