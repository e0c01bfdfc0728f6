/*
 * Lists progress states for a checklist entry; every FeatureChecklist entry uses IMPLEMENTED.
 */
package com.garrara.wallet.core

enum class FeatureStatus {
    TODO,
    WIRED,
    IMPLEMENTED
}
