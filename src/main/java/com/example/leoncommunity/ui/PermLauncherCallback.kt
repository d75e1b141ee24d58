/*
 * A permission-result callback that does nothing with the results it receives.
 */
package com.example.leoncommunity.ui

private val PermLauncherCallback: (Map<String, Boolean>) -> Unit = {}
