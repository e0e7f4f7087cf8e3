/*
 * Defines a closed set of eight singleton UI message events, each of which can also be passed
 * wherever a CreateTapAuthorizationEvent is expected; each object's toString returns its own name.
 */
package io.moov.sdk.models

/**
 * Because the interface is sealed, a when over UiMessageEvent can cover all eight objects without
 * an else branch, and new subtypes must be declared in this module and package.
 */
sealed interface UiMessageEvent : CreateTapAuthorizationEvent {
    data object PresentCard : UiMessageEvent {
        override fun toString(): String {
            return "PresentCard"
        }
    }
    data object PresentCardAgain : UiMessageEvent {
        override fun toString(): String {
            return "PresentCardAgain"
        }
    }
    data object RemoveCard : UiMessageEvent {
        override fun toString(): String {
            return "RemoveCard"
        }
    }
    data object HoldCardStill : UiMessageEvent {
        override fun toString(): String {
            return "HoldCardStill"
        }
    }
    data object Authorizing : UiMessageEvent {
        override fun toString(): String {
            return "Authorizing"
        }
    }
    data object TryAnotherCard : UiMessageEvent {
        override fun toString(): String {
            return "TryAnotherCard"
        }
    }
    data object ClearDisplay : UiMessageEvent {
        override fun toString(): String {
            return "ClearDisplay"
        }
    }
    data object SeeCardholderPhone : UiMessageEvent {
        override fun toString(): String {
            return "SeeCardholderPhone"
        }
    }
}
