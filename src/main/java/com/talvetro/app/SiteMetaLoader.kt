/*
 * Fetches site metadata by suspending on the app repository's meta call.
 */
package com.talvetro.app

import com.talvetro.app.data.model.SiteMeta

internal suspend fun loadSiteMeta(app: TalvetroApp): SiteMeta = app.repository.meta()
