package app.datepicker

/** A date picker's control that switches between its day and year selectors. */
interface SelectorToggle {
    fun toggleVisibleSelector()
}
