/*
 * Updates the progress step with the given id, stamping it with elapsed time; a null detail or
 * label keeps the old value.
 */
package com.example.leoncommunity.call

internal fun CallEngine.step(id: Step, state: StepState, detail: String?, label: String? = null, force: Boolean = false) {
        setState { s ->
            s.copy(steps = s.steps.map { st ->
                if (st.id != id) return@map st
                // An OK step is not moved back to RUN unless force is set, so a later retrying
                // note on a finished step is ignored.
                if (!force && st.state == StepState.OK && state == StepState.RUN) return@map st
                st.copy(state = state, detail = detail ?: st.detail, label = label ?: st.label, at = elapsed())
            })
        }
    }
