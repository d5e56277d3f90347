/*
 * Holds one constant URL for the avatar image.
 */
package com.talvetro.app

internal object MeAvatar {
    const val URL = "https://api.tabgo.cn/api/img/mx.php"
}
