/*
 * Names the two tabs of the home screen, feed and explore.
 */
package com.talvetro.app.ui.screens

enum class HomeTab { FEED, EXPLORE }
