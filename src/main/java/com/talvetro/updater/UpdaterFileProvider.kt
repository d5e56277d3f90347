package com.talvetro.updater

import androidx.core.content.FileProvider

/**
 * 更新器自己的 FileProvider，按 res/xml/updater_file_paths 共享下载好的安装包。
 */
class UpdaterFileProvider : FileProvider(R.xml.updater_file_paths)
