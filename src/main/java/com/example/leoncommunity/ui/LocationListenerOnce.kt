/*
 * Resumes the waiting coroutine with the first reported location; the isActive check drops later
 * updates and any that arrive after cancellation.
 */
package com.example.leoncommunity.ui

import android.location.Location
import android.location.LocationListener
import kotlinx.coroutines.CancellableContinuation

internal class LocationListenerOnce(private val cont: CancellableContinuation<Location>) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        if (cont.isActive) cont.resumeWith(Result.success(loc))
    }
}
