package app.sheet

/** A sheet that its close control dismisses. */
interface ActivityCallback {
    fun dismiss()
}
