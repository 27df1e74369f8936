/*
 * Single-argument function whose behaviour depends on an action code; the companion holds one
 * shared instance per code.
 */
package app.ui

import android.widget.EditText

class InputLambda(val action: Int) : (Any?) -> Any {

    override fun invoke(v: Any?): Any {
        when (action) {
            0 -> {
                // Codes 0 and 1 only check that the argument is a Boolean, throwing on anything
                // else, and return Unit.
                v as Boolean
                return Unit
            }
            1 -> {
                v as Boolean
                return Unit
            }
            else -> {
                // Other codes read an EditText and give an empty string when its text is null.
                return (v as EditText).text?.toString() ?: ""
            }
        }
    }

    companion object {
        val ignoreBoolean: InputLambda = InputLambda(1)
        val ignoreBooleanAlt: InputLambda = InputLambda(0)
        val textOf: InputLambda = InputLambda(2)
    }
}
