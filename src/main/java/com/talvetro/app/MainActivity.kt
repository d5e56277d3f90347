package com.talvetro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before setContent, so the first frame already draws behind system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { TalvetroAppRoot() }
    }
}
