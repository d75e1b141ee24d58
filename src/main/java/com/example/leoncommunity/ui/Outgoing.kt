package com.example.leoncommunity.ui

import android.net.Uri

// What the composer can hand to the chat to send: files, media, location, or contact.
sealed class Outgoing {

    data class Files(val uris: List<Uri>, val music: Boolean) : Outgoing()

    data class Place(val lat: Double, val lng: Double, val accuracy: Float?) : Outgoing()

    /**
     * One caption and one compress flag cover every uri in the list, not each item separately.
     */
    data class Visual(val uris: List<Uri>, val compress: Boolean, val caption: String) : Outgoing()

    data class PhoneContact(val name: String, val phone: String) : Outgoing()

    data class AppPackage(val pkg: String) : Outgoing()

    data class LeonContact(val userId: Long) : Outgoing()
}
