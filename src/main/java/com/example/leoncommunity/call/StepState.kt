/*
 * The four progress states a SetupStep can hold; each step starts at WAIT.
 */
package com.example.leoncommunity.call

enum class StepState { WAIT, RUN, OK, FAIL }
