/*
 * Describes one call-setup step with its display label, progress state, optional detail and time;
 * initial() lists all seven Step values in enum order, each in WAIT.
 */
package com.example.leoncommunity.call

data class SetupStep(val id: Step, val label: String, val state: StepState = StepState.WAIT, val detail: String? = null, val at: Long? = null) {
    companion object {
        fun initial(): List<SetupStep> = listOf(
            SetupStep(Step.SIGNAL, "Signalling channel"),
            SetupStep(Step.PATHS, "Network paths"),
            SetupStep(Step.PEER, "Their device"),
            SetupStep(Step.HANDSHAKE, "Session handshake"),
            SetupStep(Step.ROUTE, "Route probe"),
            SetupStep(Step.CRYPTO, "DTLS-SRTP encryption"),
            SetupStep(Step.MEDIA, "Media stream"),
        )
    }
}
