package app.textfield

import android.widget.EditText

/** The end icon that clears the field's text. */
interface ClearTextEndIcon {
    val editText: EditText?
    fun refreshIconState()
}

/** A custom end icon's click. */
interface EndIconHandler {
    fun handleClick()
}

/** The end icon that shows or hides a password. */
interface PasswordToggleEndIcon {
    val editText: EditText?
    fun refreshIconState()
}
