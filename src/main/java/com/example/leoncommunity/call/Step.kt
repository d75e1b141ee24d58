/*
 * The seven call-setup stages, listed in the order SetupStep.initial() uses.
 */
package com.example.leoncommunity.call

enum class Step { SIGNAL, PATHS, PEER, HANDSHAKE, ROUTE, CRYPTO, MEDIA }
