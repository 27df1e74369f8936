/*
 * Single click listener that picks one of five actions by kind and casts the target to the type
 * that action needs: dismissing a sheet callback, toggling a date selector, clearing a text field,
 * delegating to an end-icon handler, or flipping password masking. A kind paired with a target of
 * another type throws ClassCastException on click.
 */
package app.shell

import android.text.method.PasswordTransformationMethod
import android.view.View
import app.datepicker.SelectorToggle
import app.sheet.ActivityCallback
import app.textfield.ClearTextEndIcon
import app.textfield.EndIconHandler
import app.textfield.PasswordToggleEndIcon

class ClickAction(private val kind: Int, private val target: Any) : View.OnClickListener {
        override fun onClick(v: View) {
            when (kind) {
                0 -> (target as ActivityCallback).dismiss()
                1 -> (target as SelectorToggle).toggleVisibleSelector()
                2 -> (target as ClearTextEndIcon).let { m ->
                    m.editText?.let { et ->
                        et.text?.clear()
                        // Runs only when an EditText exists, so the icon refreshes after the text
                        // is emptied.
                        m.refreshIconState()
                    }
                }

                3 -> (target as EndIconHandler).handleClick()
                else -> (target as PasswordToggleEndIcon).let { m ->
                    m.editText?.let { et ->
                        val sel = et.selectionEnd
                        // Masked text switches to plain, and any other method switches to masked.
                        if (et.transformationMethod is PasswordTransformationMethod) {
                            et.transformationMethod = null
                        } else {
                            et.transformationMethod = PasswordTransformationMethod.getInstance()
                        }
                        // Puts the cursor back at the end index saved before the swap; a negative
                        // index means no selection and is skipped.
                        if (sel >= 0) et.setSelection(sel)
                        m.refreshIconState()
                    }
                }
            }
        }
    }
