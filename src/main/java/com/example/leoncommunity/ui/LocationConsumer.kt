package com.example.leoncommunity.ui

import android.location.Location
import java.util.function.Consumer
import kotlinx.coroutines.CancellableContinuation

/**
 * Se la cancellazione avviene prima del completamento il resume viene ignorato.
 */
internal class LocationConsumer(private val cont: CancellableContinuation<Location>) : Consumer<Location> {
    override fun accept(loc: Location) {
        // The guard drops results arriving after cancellation or after a first resume.
        if (cont.isActive) cont.resumeWith(Result.success(loc))
    }
}
