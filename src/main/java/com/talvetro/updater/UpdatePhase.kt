package com.talvetro.updater

/** 更新器对外状态。 */
enum class UpdatePhase { CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, DOWNLOADED, ERROR, DISMISSED }
