package com.talvetro.app.ui.tools

/** 随机看看的状态：空闲、正在抽、失败（带提示）。 */
sealed interface RandomState {
    data object Idle : RandomState
    data object Loading : RandomState
    data class Failed(val message: String) : RandomState
}
